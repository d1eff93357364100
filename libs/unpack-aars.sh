#!/usr/bin/env bash
# Unpacks each AAR in $1/aar to $1/aars/NAME, patches its resources so aapt v1 reads them, and merges
# every classes.jar (monitor's aside: the tests add it) into $1/classes.
set -euo pipefail
target=$1
[ -f "$target/aars/.done" ] && exit 0
rm -rf "$target/aars"; mkdir -p "$target/aars" "$target/classes"
for f in "$target"/aar/*.aar; do
  name=$(basename "$f" .aar)
  unzip -qo "$f" -d "$target/aars/$name"
  if [ -d "$target/aars/$name/res" ]; then
    find "$target/aars/$name/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$target/aars/$name/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  [ "$name" = monitor ] && continue
  for jar in "$target/aars/$name/classes.jar" "$target"/aars/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x "META-INF/*" >/dev/null 2>&1 || true
  done
done
touch "$target/aars/.done"
