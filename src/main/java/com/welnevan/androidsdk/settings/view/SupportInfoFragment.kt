/*
 * Shows support information as a list. SupportInfoPresenterImpl gets this fragment and its
 * lifecycle, and each list it emits replaces the adapter data. The adapter has no listener. The
 * subscription is made in onViewCreated, after the RecyclerView has its adapter.
 */
package com.welnevan.androidsdk.settings.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.injectFragment
import com.welnevan.androidsdk.coroutines.setScreenTitle
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.presenter.ListItemsObserver
import com.welnevan.androidsdk.settings.presenter.SupportInfoPresenterImpl
import com.welnevan.androidsdk.widgets.BaseFragment
import io.reactivex.disposables.Disposable

class SupportInfoFragment : BaseFragment(), SupportInfoView {
    private val supportInfoList: RecyclerView
        get() = view?.findViewById<RecyclerView>(R.id.support_info_list)!!
    private val adapter = DefaultSettingsListAdapter(listOf())
    private val subscriptions: MutableList<Disposable> = mutableListOf()
    private var presenter: ListItemsObserver = SupportInfoPresenterImpl(this, lifecycle)

    private fun onSupportInfoChanged(supportInfoItems: List<ListItemViewType>) {
        adapter.items = supportInfoItems
        adapter.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        injectFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):View? {
        return inflater.inflate(R.layout.support_info_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        supportInfoList.adapter = adapter
        supportInfoList.layoutManager = LinearLayoutManager(context)
        subscribe()
        setScreenTitle(R.string.screen_title_support)
    }

    fun subscribe() {
        // Disposes the previous subscription so that re-creating the view leaves only one active.
        disposeAll(subscriptions)
        subscriptions.add(presenter.getListItemsSource().subscribe { onSupportInfoChanged(it) })
    }
}
