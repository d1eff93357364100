/* Stand-in for the Flutter embedding, which no registry serves. */
package io.flutter.embedding.android;

/**
 * Has no image mode, unlike Flutter's RenderMode, which offers surface, texture and image.
 */
public enum RenderMode { surface, texture }
