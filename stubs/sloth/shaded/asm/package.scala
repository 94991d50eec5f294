// Stand-in for the shaded ASM package: hands on to ASM's own classes in org.objectweb.asm.
package sloth.shaded

package object asm {
  type ClassReader = org.objectweb.asm.ClassReader
  type ClassWriter = org.objectweb.asm.ClassWriter

  object ClassWriter {
    final val COMPUTE_FRAMES = org.objectweb.asm.ClassWriter.COMPUTE_FRAMES
  }

  object Opcodes {
    final val ACC_INTERFACE = org.objectweb.asm.Opcodes.ACC_INTERFACE
  }
}
