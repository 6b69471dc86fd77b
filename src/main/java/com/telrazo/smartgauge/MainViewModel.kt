package com.telrazo.smartgauge

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's screen state. Its underscored flows are written by top-level functions in other files. */
class MainViewModel : ViewModel() {
    internal val _toastEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    /** The connected ECU's id, 10 hex digits, or empty. */
    internal val _ecuId = MutableStateFlow("")
    val ecuId: StateFlow<String> = _ecuId.asStateFlow()
}
