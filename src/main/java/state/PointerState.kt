package state

import kotlin.jvm.internal.Ref

/** A mutable Int shared between a listener and its creator (a window coordinate). */
typealias PointerState = Ref.IntRef
