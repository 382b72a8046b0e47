/*
 * Looks up an Executor in a ComponentContainer under a qualifier chosen by the integer type and
 * wraps it in an ExecutorProvider. The companion holds four shared instances, one per type
 * constant. Types 0 to 2 select the UI, blocking and lightweight qualifiers. Every other value,
 * including TYPE_BACKGROUND (3), falls through to the background qualifier.
 */
package executor

import components.ComponentFactory
import components.Qualified
import container.ComponentContainer
import coroutines.ExecutorProvider
import java.util.concurrent.Executor
import qualifiers.BackgroundQualifier
import qualifiers.BlockingQualifier
import qualifiers.LightweightQualifier
import qualifiers.UiQualifier

/**
 * The type is fixed at construction and picks the qualifier. Callers normally use the companion
 * instances rather than building their own.
 */
class ExecutorComponentFactory(@JvmField val type: Int) : ComponentFactory {
    fun createExecutor(container: ComponentContainer): ExecutorProvider {
        // There is no explicit branch for TYPE_BACKGROUND. Value 3, and any out-of-range value,
        // reaches else and uses BackgroundQualifier.
        when (type) {
            TYPE_UI -> {
                // The container result is cast with as, so an object that is not an Executor
                // throws ClassCastException here.
                val executor = container.get(Qualified(UiQualifier::class.java, Executor::class.java)) as Executor
                return ExecutorProvider(executor)
            }
            TYPE_BLOCKING -> {
                val executor = container.get(Qualified(BlockingQualifier::class.java, Executor::class.java)) as Executor
                return ExecutorProvider(executor)
            }
            TYPE_LIGHTWEIGHT -> {
                val executor = container.get(Qualified(LightweightQualifier::class.java, Executor::class.java)) as Executor
                return ExecutorProvider(executor)
            }
            else -> {
                val executor = container.get(Qualified(BackgroundQualifier::class.java, Executor::class.java)) as Executor
                return ExecutorProvider(executor)
            }
        }
    }

    /**
     * All four branches call createExecutor with the same container, so the result depends only on
     * createExecutor's own switch on type.
     */
    override fun create(container: ComponentContainer): Any {
        when (type) {
            TYPE_UI -> {
                return createExecutor(container)
            }
            TYPE_BLOCKING -> {
                return createExecutor(container)
            }
            TYPE_LIGHTWEIGHT -> {
                return createExecutor(container)
            }
            else -> {
                return createExecutor(container)
            }
        }
    }

    companion object {
        private const val TYPE_UI = 0
        private const val TYPE_BLOCKING = 1
        private const val TYPE_LIGHTWEIGHT = 2
        /**
         * Nothing matches this constant explicitly. It only has to differ from 0, 1 and 2 so that
         * BACKGROUND_EXECUTOR lands in the else branch.
         */
        private const val TYPE_BACKGROUND = 3

        @JvmField
        val UI_EXECUTOR: ExecutorComponentFactory =
            ExecutorComponentFactory(
                TYPE_UI
            )

        @JvmField
        val BACKGROUND_EXECUTOR: ExecutorComponentFactory =
            ExecutorComponentFactory(
                TYPE_BACKGROUND
            )

        @JvmField
        val BLOCKING_EXECUTOR: ExecutorComponentFactory =
            ExecutorComponentFactory(
                TYPE_BLOCKING
            )

        @JvmField
        val LIGHTWEIGHT_EXECUTOR: ExecutorComponentFactory =
            ExecutorComponentFactory(
                TYPE_LIGHTWEIGHT
            )
    }
}
