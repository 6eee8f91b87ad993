package logging.util

import timber.log.Timber

/** The app's logging facade, handing on to Timber. */
object Logger {
    fun logThrowable(throwable: Throwable?) = Timber.e(throwable)
}
