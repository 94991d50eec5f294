/*
 * Tests how ClassLoaderClassWriter merges two internal names to a shared supertype, using class
 * bytes built in memory with ASM instead of loaded classes. The map forms a small hierarchy: B
 * extends A, C and D extend B, and C also implements interface I. The `writer` helper serves these
 * bytes through a ClassHierarchySource, and its strict flag chooses between throwing and falling
 * back when a class cannot be found.
 */
package sloth.shaded.agent.sloth.patching

import org.junit.Assert._
import org.junit.Test
import org.objectweb.asm.{ClassWriter, Opcodes}

class ClassLoaderClassWriterTest {

  private def classFile(name: String, superName: String, interfaces: String*): Array[Byte] = {
    // A null superName marks an interface, but its class file still records java/lang/Object as
    // its superclass.
    val access = if (superName == null) Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT else Opcodes.ACC_PUBLIC
    val writer = new ClassWriter(0)
    writer.visit(Opcodes.V1_8, access, name, null, Option(superName).getOrElse("java/lang/Object"), interfaces.toArray)
    writer.toByteArray
  }

  private val classes = Map(
    "A" -> classFile("A", "java/lang/Object"),
    "B" -> classFile("B", "A"),
    "C" -> classFile("C", "B", "I"),
    "D" -> classFile("D", "B"),
    "I" -> classFile("I", null),
  )

  private def writer(strict: Boolean, missing: String = "") = new ClassLoaderClassWriter(new ClassHierarchySource {
    // The filter turns the `missing` name into None, making that class unresolvable.
    def classBytes(internalName: String): Option[Array[Byte]] = classes.get(internalName).filter(_ => internalName != missing)
    def failOnUnresolved: Boolean = strict
  })

  @Test def callerSourceMergesToNearestSharedSuperclass(): Unit =
    assertEquals("B", writer(strict = true).getCommonSuperClass("C", "D"))

  @Test def runtimeClassLoaderReadsClassResources(): Unit =
    // Real JDK resources are read here: Integer and Long both extend java/lang/Number.
    assertEquals("java/lang/Number", new ClassLoaderClassWriter(getClass.getClassLoader).getCommonSuperClass("java/lang/Integer", "java/lang/Long"))

  @Test def strictSourceThrowsForUnresolvedClass(): Unit = {
    val e = assertThrows(classOf[ClassHierarchyException], () => writer(strict = true, missing = "D").getCommonSuperClass("C", "D"))
    assertEquals("D", e.internalName)
  }

  @Test def warnModeDegradesUnresolvedClassToObject(): Unit =
    assertEquals("java/lang/Object", writer(strict = false, missing = "D").getCommonSuperClass("C", "D"))

  @Test def mergeRules(): Unit = {
    val w = writer(strict = true)
    assertEquals("B", w.getCommonSuperClass("B", "C"))
    assertEquals("I", w.getCommonSuperClass("I", "C"))
    // D does not implement I, so only java/lang/Object is shared.
    assertEquals("java/lang/Object", w.getCommonSuperClass("I", "D"))
    // An array descriptor against a plain class merges to java/lang/Object.
    assertEquals("java/lang/Object", w.getCommonSuperClass("[LA;", "A"))
  }
}
