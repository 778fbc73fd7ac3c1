/*
 * Counts retries and waits between them with a coroutine delay. Each backoff call uses up one
 * attempt and returns the delay it waited, or null once maxAttempts is used up. reset starts the
 * count again from zero. The list constructor maps attempt n to list index n-1.
 */
package com.melritor.padlet.uploader

import kotlinx.coroutines.delay

/**
 * 通用重试管理器，封装基于延迟数组的退避重试策略。
 *
 * 重试延迟单位为秒，内部转换为毫秒后通过协程 [delay] 执行退避等待。
 *
 * @param maxAttempts 最大重试次数
 * @param retryDelay  根据当前尝试次数（从 1 开始）计算延迟秒数的闭包
 */
class RetryManager(
  private val maxAttempts: Int,
  private val retryDelay: (attempt: Int) -> Double,
) {
  /** 已执行的重试次数 */
  private var attempts = 0

  /**
   * 使用延迟数组构造实例，自动封装 [delayForAttempt] 逻辑。
   *
   * @param intervals 退避间隔数组（秒），长度决定最大重试次数；若尝试次数超出数组范围，使用数组末尾值
   */
  constructor(intervals: List<Double>) : this(
    maxAttempts = intervals.size,
    retryDelay = { attempt -> delayForAttempt(intervals, attempt) },
  )

  /**
   * 执行退避：递增尝试次数、获取当前延迟、执行协程 [delay]。
   *
   * @return 返回实际执行的延迟秒数（转换前），不可重试时返回 null
   */
  suspend fun backoff(): Double? {
    // For intervals [1.0, 2.0], the first call waits 1 s and returns 1.0, and the second waits 2 s
    // and returns 2.0. A third call returns null at once without waiting.
    if (!canRetry()) return null
    // 递增尝试次数，attempt 从 1 开始
    attempts++
    val delaySeconds = retryDelay(attempts)
    // 将秒转换为毫秒后通过协程 delay 执行
    delay((delaySeconds * 1000).toLong())
    return delaySeconds
  }

  /** 是否还可以重试（已执行次数 < 最大次数） */
  fun canRetry(): Boolean = attempts < maxAttempts

  /** 重置重试计数 */
  fun reset() {
    attempts = 0
  }

  companion object {
    /**
     * 根据尝试次数获取对应的延迟取值。
     *
     * @param intervals 退避间隔数组（秒）
     * @param attempt   当前尝试次数（从 1 开始），用于在数组中定位索引
     * @return 对应尝试次数的延迟秒数；当尝试次数超出数组范围时使用末尾值
     */
    private fun delayForAttempt(intervals: List<Double>, attempt: Int): Double {
      val index = attempt - 1
      return if (index in intervals.indices) {
        intervals[index]
      } else {
        // 尝试次数超出数组范围时，重复使用数组末尾值
        intervals.last()
      }
    }
  }
}
