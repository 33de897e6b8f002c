package state

import kotlin.jvm.internal.Ref

/** A mutable Float shared between a listener and its creator (a raw touch coordinate). */
typealias TouchState = Ref.FloatRef
