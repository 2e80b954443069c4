// Stand-in for the IDE's PSI (com.intellij.psi): small trees over a file's text, with text ranges,
// references from the registered PsiReferenceContributors, and a PsiManager that parses files by extension.
package com.intellij.psi

import com.intellij.httpClient.http.request.psi.impl.parseHttpFile
import com.intellij.json.psi.parseJsonFile
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.PsiElementPattern
import com.intellij.protobuf.lang.psi.impl.parsePbFile
import com.intellij.stub.PluginExtensions
import com.intellij.util.ProcessingContext
import java.util.concurrent.ConcurrentHashMap

interface PsiFile : PsiElement {
  val name: String
  val virtualFile: VirtualFile
  fun getViewProvider(): FileViewProvider
}

class FileViewProvider(private val document: Document) {
  fun getDocument(): Document? = document
}

interface PsiNamedElement : PsiElement {
  val name: String?
}

interface PsiLanguageInjectionHost : PsiElement

abstract class PsiReferenceProvider {
  abstract fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference>
}

class PsiReferenceRegistrar {
  internal val providers = mutableListOf<Pair<PsiElementPattern<out PsiElement>, PsiReferenceProvider>>()
  fun registerReferenceProvider(pattern: PsiElementPattern<out PsiElement>, provider: PsiReferenceProvider) {
    providers += pattern to provider
  }
}

abstract class PsiReferenceContributor {
  abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)

  companion object {
    private val registrar by lazy {
      PsiReferenceRegistrar().also { r ->
        PluginExtensions.get<PsiReferenceContributor>("com.intellij.psi.referenceContributor").forEach { it.registerReferenceProviders(r) }
      }
    }

    /** The references of [element] from every registered provider whose pattern accepts it. */
    fun referencesOf(element: PsiElement): Array<PsiReference> = registrar.providers.flatMap { (pattern, provider) ->
      val context = ProcessingContext()
      if (pattern.accepts(element, context)) provider.getReferencesByElement(element, context).toList() else emptyList()
    }.toTypedArray()
  }
}

/** The stand-in's PSI node: a range of its file's text, a parent and children. */
open class PsiElementBase(private val file: PsiFile?, private val range: TextRange) : PsiElement {
  private var myParent: PsiElement? = null
  private val myChildren = mutableListOf<PsiElement>()

  fun <T : PsiElementBase> add(child: T): T {
    child.myParent = this
    myChildren += child
    return child
  }

  override fun getProject(): Project = containingFile.project
  override fun getContainingFile(): PsiFile = file ?: this as PsiFile
  override fun getText(): String = range.substring((containingFile as PsiFileBase).fileText)
  override fun getReferences(): Array<PsiReference> = PsiReferenceContributor.referencesOf(this)
  override fun getManager(): PsiManager = PsiManager.getInstance(project)
  /**
   * Always true here, while the IDE's elements turn invalid once their file is reparsed or
   * deleted.
   */
  override fun isValid(): Boolean = true
  override fun getParent(): PsiElement? = myParent
  override fun getChildren(): Array<PsiElement> = myChildren.toTypedArray()
  override fun getTextRange(): TextRange = range
  override fun toString(): String = "${javaClass.simpleName}($text)"
}

/** A parsed file; [language] names the parser that built it. */
open class PsiFileBase(private val myProject: Project, override val virtualFile: VirtualFile, val fileText: String, val language: Language) :
  PsiElementBase(null, TextRange(0, fileText.length)), PsiFile {
  private val document by lazy { Document(fileText) }
  override val name: String get() = virtualFile.name
  override fun getProject(): Project = myProject
  override fun getViewProvider(): FileViewProvider = FileViewProvider(document)

  /** The deepest element whose range holds [offset]. */
  fun findElementAt(offset: Int): PsiElement? {
    var current: PsiElement = this
    while (true) {
      // Any offset that no child holds, even one past the end, gives the file itself here, while
      // the IDE gives null outside the file.
      current = current.children.firstOrNull { it.textRange.startOffset <= offset && offset < it.textRange.endOffset } ?: return current
    }
  }
}

class PsiModificationTracker {
  private val count = ModificationTracker { 0L }
  /**
   * This always reports 0 here, while the IDE's count grows with each PSI change.
   */
  fun forLanguage(language: Language): ModificationTracker = count
}

abstract class PsiManager {
  abstract val modificationTracker: PsiModificationTracker
  abstract fun findFile(file: VirtualFile): PsiFile?

  companion object {
    /** Parsers by file extension, each turning a file's text into a PSI tree. */
    val parsers: Map<String, (Project, VirtualFile, String) -> PsiFile> =
      mapOf("proto" to ::parsePbFile, "http" to ::parseHttpFile, "json" to ::parseJsonFile)

    fun getInstance(project: Project): PsiManager = project.getService(PsiManagerImpl::class.java)
  }
}

class PsiManagerImpl(private val project: Project) : PsiManager() {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()
  override val modificationTracker = PsiModificationTracker()

  override fun findFile(file: VirtualFile): PsiFile? {
    // Files with any other extension give null here, while the IDE gives a plain-text PSI file for
    // unknown types.
    val parse = parsers[file.extension] ?: return null
    // Each file is parsed once and its tree is kept for good, while the IDE reparses after
    // changes.
    return files.computeIfAbsent(file) { parse(project, it, it.contentsToString()) }
  }
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

interface SmartPsiElementPointer<T : PsiElement> {
  val element: T?
}

object SmartPointerManager {
  fun <T : PsiElement> createPointer(element: T): SmartPsiElementPointer<T> = object : SmartPsiElementPointer<T> {
    override val element: T = element
  }
}
