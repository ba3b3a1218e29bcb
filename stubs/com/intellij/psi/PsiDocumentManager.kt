// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.psi

import com.intellij.openapi.project.Project

/** The stand-in has no PSI: there is nothing to commit. */
class PsiDocumentManager private constructor() {
    fun commitAllDocuments() {}

    companion object {
        private val instance = PsiDocumentManager()

        /**
         * One instance serves every project, unlike the platform's per-project service.
         */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(project: Project) = instance
    }
}
