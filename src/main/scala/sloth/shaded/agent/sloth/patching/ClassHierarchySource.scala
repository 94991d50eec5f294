package sloth.shaded.agent.sloth.patching

/** Supplies class file bytes by internal name, so that class hierarchies are read without loading classes. */
trait ClassHierarchySource {

  /** The class file bytes for an internal name such as `java/lang/Integer`; None where it cannot be found. */
  def classBytes(internalName: String): Option[Array[Byte]]

  /** True throws ClassHierarchyException for an unresolvable class; false warns and degrades to java/lang/Object. */
  def failOnUnresolved: Boolean
}

object ClassHierarchySource {

  /** Reads `internalName.class` as a resource of the loader, so no class is loaded; unresolved classes only warn. */
  def forRuntimeClassLoader(classLoader: ClassLoader): ClassHierarchySource = new ClassHierarchySource {
    def classBytes(internalName: String): Option[Array[Byte]] =
      Option(classLoader.getResourceAsStream(internalName + ".class")).map { in =>
        try in.readAllBytes()
        finally in.close()
      }

    def failOnUnresolved: Boolean = false
  }
}
