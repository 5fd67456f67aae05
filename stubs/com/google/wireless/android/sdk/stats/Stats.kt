// Stand-in for the maker's usage-statistics messages: plain builders of the fields the plug-in sets.
package com.google.wireless.android.sdk.stats

class AndroidStudioEvent private constructor() {
  enum class EventKind { JNI_INSPECTION }

  /**
   * Unlike a protobuf builder, this one has no build(), and an unset field reads as null instead
   * of its default value.
   */
  data class Builder(
    var kind: EventKind? = null,
    var jniInspectionEvent: JniInspectionEvent.Builder? = null,
    var projectId: String? = null,
  ) {
    fun setKind(value: EventKind) = apply { kind = value }
    fun setJniInspectionEvent(value: JniInspectionEvent.Builder) = apply { jniInspectionEvent = value }
    fun setProjectId(value: String) = apply { projectId = value }
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class JniInspectionEvent private constructor() {
  enum class JniInspectionType { REGISTER_NATIVES_COMPLETION_EVENT, JNI_FUNCTION_STUB_COMPLETION_EVENT }

  enum class EventCategory { USAGE_EVENT, PERFORMANCE_EVENT }

  data class Builder(
    var type: JniInspectionType? = null,
    var eventCategory: EventCategory? = null,
    var performanceEvent: PerformanceEvent.Builder? = null,
  ) {
    fun setType(value: JniInspectionType) = apply { type = value }
    fun setEventCategory(value: EventCategory) = apply { eventCategory = value }
    fun setPerformanceEvent(value: PerformanceEvent.Builder) = apply { performanceEvent = value }
  }

  class PerformanceEvent private constructor() {
    data class Builder(var delayMs: Int = 0) {
      fun setDelayMs(value: Int) = apply { delayMs = value }
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class GradleCppSyncStats private constructor() {
  data class NativeModuleStats(
    val cSourceFileCount: Int,
    val cppSourceFileCount: Int,
    val distinctCompilerFlagListsCount: Int,
    val cidrConfigurationCount: Int,
  ) {
    class Builder {
      var cSourceFileCount = 0
      var cppSourceFileCount = 0
      var distinctCompilerFlagListsCount = 0
      var cidrConfigurationCount = 0

      fun build() = NativeModuleStats(cSourceFileCount, cppSourceFileCount, distinctCompilerFlagListsCount, cidrConfigurationCount)
    }

    companion object {
      @JvmStatic
      fun newBuilder() = Builder()
    }
  }
}
