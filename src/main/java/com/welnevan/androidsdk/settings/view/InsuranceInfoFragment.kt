/*
 * Shows insurance details as a RecyclerView list driven by a presenter. The presenter is built
 * when the fragment is constructed, with the fragment's lifecycle. onCreateView inflates the
 * binding, and bind attaches the adapter and layout manager before subscribing to the presenter's
 * list items. Each emitted list replaces the adapter's items wholesale. The presenter also toggles
 * the progress bar through showProgress.
 */
package com.welnevan.androidsdk.settings.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.inject
import com.welnevan.androidsdk.coroutines.setTitle
import com.welnevan.androidsdk.coroutines.show
import com.welnevan.androidsdk.databinding.InsuranceInfoBinding
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.presenter.InsuranceInfoPresenterImpl
import com.welnevan.androidsdk.settings.presenter.ListItemPresenter
import com.welnevan.androidsdk.widgets.BaseFragment

import io.reactivex.disposables.Disposable

class InsuranceInfoFragment : BaseFragment(), InsuranceInfoView {

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Starts empty and is refilled by onItemsLoaded on every emission.
     */
    private val adapter = DefaultSettingsListAdapter(emptyList())

    private val presenter: ListItemPresenter =
        InsuranceInfoPresenterImpl(mvpView = this, viewLifecycle = lifecycle)

    /**
     * Holds the live subscriptions so subscribe can pass them to disposeAll before adding a new
     * one.
     */
    private val disposables = mutableListOf<Disposable>()

    /**
     * Called from onCreateView; the adapter is attached before subscribing, so the first list
     * lands in an adapter the RecyclerView already shows.
     */
    fun bind(binding: InsuranceInfoBinding) {
        recyclerView = binding.recyclerView
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(context)
        progressBar = binding.progressBar
        subscribe()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        inject()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = InsuranceInfoBinding.inflate(layoutInflater, container, false)
        bind(binding)
        return binding.root
    }

    /**
     * When shown, the bar announces loading for accessibility and is brought in front of the list.
     */
    override fun showProgress(show: Boolean) {
        if (show) {
            progressBar?.announceForAccessibility(getString(R.string.announce_loading))
            progressBar?.show()
            progressBar?.bringToFront()
        } else {
            progressBar?.hide()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.menu_insurance_details)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun subscribe() {
        disposeAll(disposables)
        disposables += presenter.getListItems().subscribe(::onItemsLoaded)
    }

    /**
     * notifyDataSetChanged rebinds every row, because the whole list is swapped rather than
     * diffed.
     */
    private fun onItemsLoaded(list: List<ListItemViewType>) {
        adapter.items = list
        adapter.notifyDataSetChanged()
    }
}
