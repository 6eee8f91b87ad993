/*
 * Shows a provider's name, initials and bio from fragment arguments that newInstance fills from a
 * Doctor. The arguments Bundle carries the values, so they survive the fragment being recreated.
 */
package com.welnevan.androidsdk.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.Doctor
import com.welnevan.androidsdk.eventstream.view.UserCellView

/**
 * The bio of the provider of the stream's active encounter.
 */
internal class ProviderBioFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_provider_bio, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // The initials are the first letter of each word of the name, so "Ana Maria Lopez" gives
        // "AML", and an empty or missing name gives "". The two middle values are passed empty.
        view.findViewById<UserCellView>(R.id.provider_bio_user).bind(
            args.getString(NAME).orEmpty(),
            "",
            "",
            args.getString(NAME).orEmpty().split(" ").filter { it.isNotEmpty() }.joinToString("") { it.take(1) }
        )
        // A missing bio leaves the text empty.
        view.findViewById<TextView>(R.id.provider_bio_text).text = args.getString(BIO)
    }

    companion object {
        private const val NAME = "name"
        private const val BIO = "bio"

        fun newInstance(doctor: Doctor): Fragment = ProviderBioFragment().apply {
            arguments = Bundle().apply {
                putString(NAME, doctor.name)
                putString(BIO, doctor.bio)
            }
        }
    }
}
