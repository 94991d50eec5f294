/*
 * Computes stack map frames with ASM's COMPUTE_FRAMES and answers its type-merge queries by
 * parsing class bytes from a ClassHierarchySource with ClassReader, without loading the classes.
 * getCommonSuperClass reads both types, tests assignability each way with isAssignableFrom, and
 * otherwise walks getSuperClasses to find the nearest shared superclass. A class the source cannot
 * supply either throws ClassHierarchyException when failOnUnresolved is set, or is warned about
 * once and merged as java/lang/Object.
 */
package sloth.shaded.agent.sloth.patching

import sloth.shaded.asm.{ClassReader, ClassWriter, Opcodes}

/** ClassWriter that resolves class hierarchy information via a ClassHierarchySource
  * instead of loading classes.
  */
class ClassLoaderClassWriter(source: ClassHierarchySource) extends ClassWriter(ClassWriter.COMPUTE_FRAMES) {

  def this(classLoader: ClassLoader) = this(ClassHierarchySource.forRuntimeClassLoader(classLoader))

  /**
   * Names already warned about, so each unresolvable class is logged at most once per writer
   * instance.
   */
  private val reported = scala.collection.mutable.Set.empty[String]

  private case class ClassInfo(superName: String, interfaces: Array[String], isInterface: Boolean)

  private def readClassInfo(internalName: String): Option[ClassInfo] =
    // Object is answered without asking the source, and its null superName is what ends the chain
    // walks below.
    if (internalName == "java/lang/Object") Some(ClassInfo(superName = null, interfaces = Array.empty, isInterface = false))
    else {
      val info = source.classBytes(internalName).flatMap { bytes =>
        try {
          val reader = new ClassReader(bytes)
          Some(ClassInfo(
            superName = reader.getSuperName,
            interfaces = reader.getInterfaces,
            isInterface = (reader.getAccess & Opcodes.ACC_INTERFACE) != 0,
          ))
        } catch {
          // a source yielded bytes that do not parse as a class
          case _: Throwable => None
        }
      }
      // This may throw, so with failOnUnresolved any lookup of a missing class aborts frame
      // computation.
      if (info.isEmpty) reportUnresolvable(internalName)
      info
    }

  private def reportUnresolvable(internalName: String): Unit = {
    // Throw instead of letting merges degrade to java/lang/Object and produce invalid stack map frames
    if (source.failOnUnresolved) throw new ClassHierarchyException(internalName)

    if (reported.add(internalName))
      sloth.shaded.scribe.warn(s"Cannot resolve class '$internalName' while computing stack map frames; merges involving it degrade to java/lang/Object, which can make the patched class fail verification. Supply the jars or class directories that define it as hierarchy classpath.")
  }

  private def getSuperClasses(internalName: String): List[String] = {
    // Supers are prepended, so for C extends B the result is List(java/lang/Object, B, C), root
    // first and the start class last.
    var result = List(internalName)
    var current = internalName
    while (current != null && current != "java/lang/Object") {
      readClassInfo(current) match {
        case Some(info) if info.superName != null =>
          result = info.superName :: result
          current = info.superName
        case _ => current = null
      }
    }
    result
  }

  private def isAssignableFrom(target: String, subType: String): Boolean = {
    if (target == subType) return true
    if (target == "java/lang/Object") return true

    // Walk the superclass chain and directly/transitively implemented interfaces
    var queue = List(subType)
    var visited = Set.empty[String]
    while (queue.nonEmpty) {
      val current = queue.head
      queue = queue.tail
      if (current == target) return true
      if (!visited.contains(current)) {
        visited += current
        readClassInfo(current) match {
          case Some(info) =>
            if (info.superName != null) queue = info.superName :: queue
            queue = info.interfaces.toList ::: queue
          // An unresolved type is a dead end here; it has already been reported by readClassInfo.
          case None =>
        }
      }
    }
    false
  }

  override def getCommonSuperClass(type1: String, type2: String): String = {
    if (type1 == "java/lang/Object" || type2 == "java/lang/Object") return "java/lang/Object"
    // Array types are never resolved and always merge to Object.
    if (type1.startsWith("[") || type2.startsWith("[")) return "java/lang/Object"

    val info1 = readClassInfo(type1)
    val info2 = readClassInfo(type2)

    if (info1.isEmpty || info2.isEmpty) return "java/lang/Object" // a class cannot be resolved (already reported by readClassInfo)

    if (isAssignableFrom(type1, type2)) type1
    else if (isAssignableFrom(type2, type1)) type2
    else if (info1.get.isInterface || info2.get.isInterface) "java/lang/Object"
    else {
      // Walk type1's superclass chain, find first that type2 is assignable to
      val supers1 = getSuperClasses(type1)
      // Reversing gives nearest-first order: for C extends B and D extends B, the list C, B,
      // Object yields B, the first type that D is assignable to.
      supers1.reverse.find(s => isAssignableFrom(s, type2)).getOrElse("java/lang/Object")
    }
  }
}
