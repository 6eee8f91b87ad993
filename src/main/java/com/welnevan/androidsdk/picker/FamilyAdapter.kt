/*
 * Positions run as the header if one is set, then one row per dependent, then the footer if one is
 * set. getItemViewType, onBindViewHolder and getItemCount all add or subtract headerCount to map
 * between a position and a dependent. The header and footer share one empty FrameLayout holder
 * type, and the stored view is moved into that frame at bind time. Taps on members go out through
 * a PublishSubject, which does not replay earlier taps to late subscribers.
 */
package com.welnevan.androidsdk.picker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.getPreferredFullName
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.show
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.widgets.ProfileImageView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Family members (the user and the dependents), with an optional header row above them and an optional footer
 * row below them. A tap on a member emits it on dependentClicks().
 */
internal class FamilyAdapter(private val dependents: List<Dependent>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Setting this directly does not call notifyDataSetChanged, unlike addFooter.
     */
    var headerView: View? = null
    private var footerView: View? = null
    private val clicks = PublishSubject.create<Dependent>()

    private class MemberHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ProfileImageView = view.findViewById(R.id.familyMemberImage)
        val name: TextView = view.findViewById(R.id.familyMemberName)
        val redDot: View = view.findViewById(R.id.familyMemberRedDot)
    }

    private class RowHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    fun dependentClicks(): Observable<Dependent> = clicks

    fun addFooter(view: View) {
        footerView = view
        notifyDataSetChanged()
    }

    /**
     * 1 or 0: the offset between an adapter position and an index into dependents.
     */
    private fun headerCount() = if (headerView != null) 1 else 0

    /**
     * Example with a header and 3 dependents: position 0 is HEADER, 1 to 3 are MEMBER, and 4 is
     * FOOTER.
     */
    override fun getItemViewType(position: Int) = when {
        position < headerCount() -> HEADER
        position >= headerCount() + dependents.size -> FOOTER
        else -> MEMBER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == MEMBER) {
            // Only member rows inflate a layout; the header and footer get a bare frame.
            MemberHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_family_member, parent, false))
        } else {
            RowHolder(parent)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MemberHolder) {
            // Subtracts the header offset, so with a header, position 1 is dependents[0].
            val dependent = dependents[position - headerCount()]
            holder.image.setProfile(dependent)
            holder.name.text = dependent.getPreferredFullName()
            if (dependent.redDot) holder.redDot.show() else holder.redDot.hide()
            // The listener captures the dependent bound here, and rebinding a recycled row
            // replaces it.
            holder.itemView.setOnClickListener { clicks.onNext(dependent) }
        } else {
            // The type is recomputed from the position because HEADER and FOOTER share RowHolder;
            // a null view leaves the frame as it is.
            val row = (if (getItemViewType(position) == HEADER) headerView else footerView) ?: return
            val frame = holder.itemView as FrameLayout
            (row.parent as? ViewGroup)?.removeView(row)
            frame.removeAllViews()
            frame.addView(row)
        }
    }

    override fun getItemCount() = headerCount() + dependents.size + (if (footerView != null) 1 else 0)

    private companion object {
        const val HEADER = 0
        const val MEMBER = 1
        const val FOOTER = 2
    }
}
