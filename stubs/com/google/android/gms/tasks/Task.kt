// Stand-in for Google Play services' Task (served only outside Maven Central): a result or an error
// that listeners receive once it is complete.
package com.google.android.gms.tasks

/**
 * A failed task's result is null here; Play services' getResult throws.
 */
class Task<T> private constructor(val result: T?, val exception: Exception?) {
  val isSuccessful: Boolean get() = exception == null

  fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = also { listener(it) }

  companion object {
    fun <T> of(work: () -> T): Task<T> = try { Task(work(), null) } catch (error: Exception) { Task(null, error) }
  }
}
