package sloth.shaded.agent.sloth.patching

/** Thrown during bytecode patching when a class needed for computing stack map frames cannot be
  * resolved and `failOnUnresolved` is set, instead of degrading to java/lang/Object.
  */
class ClassHierarchyException(val internalName: String) extends RuntimeException(
      s"Cannot resolve class '$internalName' while computing stack map frames. Supply the jars or class directories that define it as hierarchy classpath."
    )
