/*
 * Inflates the question layout without attaching it, leaving that to the fragment manager; it
 * holds no state and loads no data.
 */
package com.draroria.earnmore.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.draroria.earnmore.R

/** The 赚钱 page when the subject switch is on. */
class QuestionFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_question, container, false)
}
