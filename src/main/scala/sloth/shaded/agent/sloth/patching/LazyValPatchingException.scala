package sloth.shaded.agent.sloth.patching

/** Thrown when patching is not possible; `diagnostic` describes the reason and is used as the message. */
class LazyValPatchingException(val diagnostic: String) extends RuntimeException(diagnostic)
