package com.fennotra.news.model

import androidx.fragment.app.FragmentManager

/**
 * Bus events of the tutoring screens.
 */
object TutorEvent {
    class CancelTutorAppointmentEvent(val appointment: Appointment?)

    /** The appointment list should be fetched again. */
    class GetTutoringAppointmentEvent

    class StartOverTutoringAppointmentButtonClickEvent

    class TutorChangesAndCancellationPolicyClickEvent

    /** fm is the manager whose back stack should be popped. */
    class PopBackStackEvent(val fm: FragmentManager)

    class BookTutoringAppointmentButtonClickEvent
}
