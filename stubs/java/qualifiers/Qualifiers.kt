// Stand-ins: the qualifiers of the four executors.
package qualifiers

annotation class UiQualifier
annotation class BlockingQualifier
annotation class LightweightQualifier
annotation class BackgroundQualifier
