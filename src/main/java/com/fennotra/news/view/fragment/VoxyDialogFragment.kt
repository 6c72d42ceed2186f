package com.fennotra.news.view.fragment

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs.
 */
open class VoxyDialogFragment : DialogFragment()
