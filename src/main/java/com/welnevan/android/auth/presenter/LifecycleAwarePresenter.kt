/*
 * Marker interface for presenters that act as Android lifecycle observers; it adds no members of
 * its own.
 */
package com.welnevan.android.auth.presenter

import androidx.lifecycle.LifecycleObserver

interface LifecycleAwarePresenter : LifecycleObserver
