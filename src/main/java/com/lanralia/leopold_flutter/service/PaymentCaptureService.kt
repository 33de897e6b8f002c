/*
 * Watches accessibility events from payment apps and, when a page matches the rules for a
 * successful payment, extracts the payment details, forwards them to Flutter and starts
 * FloatingWindowService to show a bookkeeping popup. onAccessibilityEvent filters events by the
 * shared companion flags and per-app switches, then picks a mode for each package. It hands the
 * active window's root node to handleAdaptiveNode, which calls PaymentRuleParser and then
 * showFloatingWindow. The service also keeps itself in the foreground with an ongoing notification
 * whose text and tap action are rebuilt from MainActivity's notification settings. Broadcast
 * receivers are registered in onCreate and onServiceConnected, and all four are unregistered in
 * onDestroy.
 */
package com.lanralia.leopold_flutter.service

import androidx.core.app.NotificationCompat
import io.flutter.plugin.common.MethodChannel
import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import capture.CaptureState
import com.lanralia.leopold_flutter.MainActivity
import com.lanralia.leopold_flutter.R
import matcher.AlipayMatcher
import matcher.JdMatcher
import matcher.WeChatMatcher
import node.NodeFinder
import parser.PaymentTextParser
import account.model.FloatingWindowClosedReceiver
import account.model.PaymentCaptureActionReceiver
import app.payment.PaymentRuleParser
import settings.SettingsHolder

/**
 * 支付监控服务
 *
 * 这是自动记账功能的核心，通过Android的无障碍服务功能监控支付应用中的支付行为。
 * 当检测到用户支付成功时，会解析支付信息并显示记账悬浮窗。
 * 同时，该服务也作为前台服务保证在后台能稳定运行。
 */
class PaymentCaptureService : AccessibilityService() {
    /**
     * Companion fields are process-wide, so other components can flip them and every later event
     * sees the new value; paused starts as true, so onAccessibilityEvent processes nothing until
     * something else clears it.
     */
    companion object {
        // 与Flutter通信的通道
        @JvmField
        var flutterSink: MethodChannel? = null

        // 是否有弹出窗口正在显示
        @JvmField
        var popupShowing = false

        // 应用开关状态
        var wechatEnabled = true
        var alipayEnabled = true
        var jdEnabled = true

        // 监控状态（true为暂停，false为运行）
        @JvmField
        var paused = true

        // 监听服务是否启用
        var serviceEnabled = false

        // 最后一次检测到的支付消息
        @JvmField
        var lastMessage: String? = null

        // 最后一次捕获的时间
        @JvmField
        var lastCaptureTime: Long = 0

        // 防止短时间内重复触发的冷却时间（毫秒）
        @JvmField
        var cooldownMillis: Long = 5000
    }

    // 通知管理器，用于显示服务通知
    private var notificationManager: NotificationManager? = null

    // 广播接收器
    private val floatingWindowClosedReceiver = FloatingWindowClosedReceiver()
    /**
     * Each action receiver is given this service and a distinct integer; togglePauseReceiver is
     * registered in onCreate, and the other two in onServiceConnected.
     */
    private val togglePauseReceiver = PaymentCaptureActionReceiver(this, 1)
    private val stopForegroundReceiver = PaymentCaptureActionReceiver(this, 0)
    private val updateNotificationReceiver = PaymentCaptureActionReceiver(this, 2)

    // 节点查找工具类
    private val nodeFinder: NodeFinder = NodeFinder.getInstance()

    // 应用匹配器列表，支持不同的内核模式
    private val appMatchers = listOf(
        WeChatMatcher(nodeFinder),
        AlipayMatcher(nodeFinder),
        JdMatcher(nodeFinder),
    )

    // 支付信息解析器列表
    private val parsers = listOf(
        PaymentTextParser(),
        PaymentTextParser(),
        PaymentTextParser(),
    )

    /**
     * 无障碍服务连接成功时调用
     * 初始化服务并启动前台服务
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d("PaymentCaptureService", "辅助功能服务已连接")

        // 服务监听未启用时恢复服务状态
        if (!serviceEnabled) {
            // restoreServiceState is called only while serviceEnabled is still false, so a
            // reconnect after the flag has been set leaves the stored state alone.
            CaptureState.restoreServiceState()
        }

        // 确保内核设置工具类已完成初始化，如果未初始化则使用默认值
        if (!SettingsHolder.initialized) {
            // If nothing has initialized SettingsHolder yet, all three modes fall back to
            // "accessibility", the only mode in which onAccessibilityEvent does any parsing;
            // initialized is then set so these defaults are written only once.
            SettingsHolder.wechatMode = "accessibility"
            SettingsHolder.alipayMode = "accessibility"
            SettingsHolder.jdMode = "accessibility"
            Log.d("KernelSettingsUtil", "内核设置工具类初始化完成 - 使用默认值 - 微信: " +
                    "${SettingsHolder.wechatMode}, " +
                    "支付宝: ${SettingsHolder.alipayMode}, 京东: ${SettingsHolder.jdMode}")
            SettingsHolder.initialized = true
        }

        Log.d("PaymentCaptureService", "当前支付应用配置: 微信=$wechatEnabled, 支付宝=$alipayEnabled, 京东=$jdEnabled")
        Log.d("PaymentCaptureService", "当前监控状态: ${if (paused) "已暂停" else "正在监控"}")

        // 初始化通知管理器
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 创建通知渠道（Android 8.0及以上需要创建）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建支付通知渠道
            val paymentChannel = NotificationChannel(
                "payment_capture_channel",
                "支付捕获通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "显示捕获到的支付信息"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
            }

            // 创建前台服务通知渠道
            val foregroundChannel = NotificationChannel(
                "payment_capture_foreground_channel",
                "前台服务通知",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "保持服务运行的通知"
                setShowBadge(false)
            }

            // The channels must exist before startForeground posts on
            // "payment_capture_foreground_channel"; before API 26 there are no channels, and the
            // notification is posted without one.
            notificationManager?.createNotificationChannel(paymentChannel)
            notificationManager?.createNotificationChannel(foregroundChannel)
        }

        // 启动前台服务
        startForeground(101, buildForegroundNotification())

        // 注册广播接收器
        try {
            // One catch covers all three registrations, so if an earlier one throws, the later
            // ones are skipped, while the foreground notification started above stays up.
            registerBroadcastReceiver(
                floatingWindowClosedReceiver,
                IntentFilter("com.sampledev.ledger_flutter.FLOATING_WINDOW_CLOSED")
            )
            Log.d("PaymentCaptureService", "成功注册悬浮窗关闭广播接收器")

            // 注册停止前台服务广播接收器
            registerBroadcastReceiver(
                stopForegroundReceiver,
                IntentFilter("com.example.bookkeeper.STOP_FOREGROUND_SERVICE")
            )
            Log.d("PaymentCaptureService", "成功注册停止前台服务广播接收器")

            // 注册更新前台服务通知广播接收器
            registerBroadcastReceiver(
                updateNotificationReceiver,
                IntentFilter("com.example.bookkeeper.UPDATE_FOREGROUND_NOTIFICATION")
            )
            Log.d("PaymentCaptureService", "成功注册更新前台服务通知广播接收器")
        } catch (e: Exception) {
            Log.e("PaymentCaptureService", "注册广播接收器出错", e)
        }
    }

    /**
     * 注册广播接收器的辅助方法
     * 处理不同Android版本的兼容性
     */
    private fun registerBroadcastReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // From API 33, RECEIVER_NOT_EXPORTED keeps these receivers from getting broadcasts sent by
        // other apps; older versions use the two-argument overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * 构建前台服务通知
     * @return 构建好的通知对象
     */
    fun buildForegroundNotification(): Notification {
        // 默认行为 - 打开应用
        var pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // 获取通知动作状态
        val action = MainActivity.notificationAction
        // Both values are read once for each build, so the notification shows MainActivity's state
        // at the moment it is built; after either value changes, updateForegroundNotification must
        // be called to refresh it.
        val autoRecordPaused = MainActivity.autoRecordPaused

        // 根据通知动作设置PendingIntent和描述文字
        val desc = when (action) {
            "open_chamberlain" -> {
                // For "open_chamberlain", tapping starts FloatingWindowService with type 1 and
                // isAuto false instead of opening MainActivity.
                Log.d("PaymentCaptureService", "通知栏动作: 打开记账悬浮窗")
                // 创建Intent打开记账浮窗
                val intent = Intent(this, FloatingWindowService::class.java).apply {
                    putExtra("type", 1)
                    putExtra("isAuto", false) // 手动记账
                }
                // Request code 2 with FLAG_UPDATE_CURRENT means repeated builds reuse the same
                // PendingIntent and refresh its extras instead of creating new ones.
                pendingIntent = PendingIntent.getService(
                    this@PaymentCaptureService,
                    2,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                "点击打开记账悬浮窗"
            }

            "toggle_pause" -> {
                // 创建Intent广播切换暂停状态
                val intent = Intent("com.sampledev.ledger_flutter.TOGGLE_AUTO_RECORD_PAUSE").apply {
                    // setPackage limits the broadcast to this app, which matters because
                    // togglePauseReceiver is registered as not exported from API 33.
                    setPackage(packageName)
                }
                pendingIntent = PendingIntent.getBroadcast(
                    this@PaymentCaptureService,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                // The label offers the opposite of the current state: when paused it offers to
                // resume, and when running it offers to pause.
                if (autoRecordPaused) "点击恢复自动记账" else "点击暂停自动记账"
            }

            else -> "点击打开应用"
        }

        // 构建通知状态文字
        val status = when {
            // The branches are checked in order: a disabled service wins over paused, which wins
            // over autoRecordPaused. For example, serviceEnabled true, paused false,
            // autoRecordPaused true and action "toggle_pause" yield "自动记账服务已暂停，点击启动".
            !serviceEnabled -> "自动记账服务未开启"
            paused -> "自动记账服务已停止"
            autoRecordPaused -> if (action == "toggle_pause")
                "自动记账服务已暂停，点击启动" else "自动记账服务已暂停"

            else -> if (action == "toggle_pause")
                "自动记账服务正在运行，点击暂停" else "自动记账服务正在运行"
        }

        // 构建前台服务通知
        return NotificationCompat.Builder(this, "payment_capture_foreground_channel").run {
            setContentTitle("小花记账")
            setContentText(status)
            setSmallIcon(R.drawable.leopold)
            setContentIntent(pendingIntent)
            setPriority(Notification.PRIORITY_MIN)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setOngoing(true)
            setCategory(NotificationCompat.CATEGORY_SERVICE)
            setStyle(NotificationCompat.BigTextStyle().also {
                // With "toggle_pause", the expanded text is the status alone, because that status
                // already includes the tap hint; for other actions, desc is added on a second
                // line.
                it.bigText(
                    if (action == "toggle_pause")
                        status else "$status\n$desc"
                )
            })
            // FOREGROUND_SERVICE_IMMEDIATE asks the system to show this notification right away
            // instead of delaying it, as newer Android versions may do for foreground services.
            setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            build()
        }

    }

    /**
     * 更新前台服务通知
     * 用于状态变化时刷新通知
     */
    fun updateForegroundNotification() {
        try {
            val notification = buildForegroundNotification()
            // Reusing id 101 makes startForeground replace the existing notification instead of
            // adding a second one; any exception is logged and does not reach the caller.
            startForeground(101, notification)
            Log.d("PaymentCaptureService", "已更新前台服务通知，状态: ${if (paused) "已暂停" else "正在运行"}")
        } catch (e: Exception) {
            Log.e("PaymentCaptureService", "更新前台服务通知失败", e)
        }
    }

    /**
     * 无障碍事件处理方法
     * 监听和处理无障碍事件，识别支付应用并尝试提取支付信息
     *
     * @param event 无障碍事件
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // 如果服务已暂停或弹窗正在显示，则不处理事件
        if (paused || MainActivity.autoRecordPaused || popupShowing) return

        // 获取事件相关的应用包名
        val packageName = event.packageName?.toString() ?: return

        // Events that carry no package name have already returned above, so from here packageName
        // is always non-null.
        Log.d("PaymentCaptureService", "当前包名: $packageName")

        // 查找匹配的应用
        val matcher = appMatchers.find { it.packageName() == packageName }

        // 检查应用是否已启用
        if (matcher is WeChatMatcher && !wechatEnabled) {
            // A package with no matcher gives null, which passes all three checks; each switch
            // blocks only its own app, and unregistered packages go on to be processed.
            Log.d("PaymentCaptureService", "微信支付已禁用，忽略事件")
            return
        } else if (matcher is AlipayMatcher && !alipayEnabled) {
            Log.d("PaymentCaptureService", "支付宝已禁用，忽略事件")
            return
        } else if (matcher is JdMatcher && !jdEnabled) {
            Log.d("PaymentCaptureService", "京东已禁用，忽略事件")
            return
        }

        // 记录事件类型
        val eventTypeName = when (event.eventType) {
            // The name is used only for logging; event types not listed here still go on to the
            // checks below.
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> "TYPE_WINDOW_STATE_CHANGED"
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> "TYPE_WINDOW_CONTENT_CHANGED"
            AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED -> "TYPE_NOTIFICATION_STATE_CHANGED"
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> "TYPE_VIEW_FOCUSED"
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> "TYPE_VIEW_SCROLLED"
            AccessibilityEvent.TYPE_VIEW_CLICKED -> "TYPE_VIEW_CLICKED"
            else -> "其他类型: ${event.eventType}"
        }

        // 日志记录匹配的应用信息
        if (matcher != null) {
            Log.d(
                "PaymentCaptureService",
                "应用: ${matcher.appName()}, 事件类型: $eventTypeName, 类名: ${event.className}"
            )
        } else {
            Log.d(
                "PaymentCaptureService",
                "未注册的应用: $packageName, 事件类型: $eventTypeName, 类名: ${event.className}"
            )
        }

        // 获取当前活动窗口的根节点
        val root = rootInActiveWindow ?: run {
            // Without a root node there is nothing to search, so the event is dropped before any
            // mode lookup.
            Log.d("PaymentCaptureService", "根节点为空，无法处理事件")
            return
        }

        // 获取当前应用的内核模式
        val mode = when (packageName) {
            "com.tencent.mm" -> SettingsHolder.wechatMode
            "com.eg.android.AlipayGphone" -> SettingsHolder.alipayMode
            "com.jingdong.app.mall" -> SettingsHolder.jdMode
            else -> "accessibility" // 默认模式
        }

        // Only "accessibility" mode together with a window state or content change reaches the
        // rule parser; any other combination just recycles the root, which the finally block does
        // on every path. Unknown packages default to "accessibility", so a window change in an
        // unregistered app is still checked against PaymentRuleParser's rules.
        try {
            // 无障碍模式下，窗口状态或内容变化时使用自适应规则处理
            if (mode == "accessibility" &&
                (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                        event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            ) {
                handleAdaptiveNode(root, packageName)
            }
        } finally {
            // 回收根节点，避免内存泄露
            root.recycle()
        }
    }

    /**
     * 使用自适应规则处理节点
     *
     * @param info 无障碍节点信息
     * @param packageName 包名
     */
    fun handleAdaptiveNode(
        info: AccessibilityNodeInfo,
        packageName: String
    ) {
        // Any exception from rule matching, extraction, the Flutter call or the popup launch is
        // logged and swallowed, so one bad page does not reach onAccessibilityEvent.
        try {
            // 检查当前页面是否是支付成功页面
            val isPaymentSuccess =
                PaymentRuleParser.matchAppRules(info, packageName)

            // Extraction runs only after matchAppRules confirms a success page; if
            // extractPaymentInfo returns null, nothing is sent to Flutter and no popup is shown.
            if (isPaymentSuccess) {
                Log.d("PaymentCaptureService", "通过自适应规则匹配到支付成功页面，应用: $packageName")

                // 解析支付信息
                val paymentInfo =
                    PaymentRuleParser.extractPaymentInfo(info, packageName)

                if (paymentInfo != null) {
                    // 使用自适应规则提取的数据
                    val extractedData = paymentInfo.extras

                    // 记录提取到的支付信息
                    Log.d("PaymentCaptureService", "通过自适应规则提取到支付信息: $paymentInfo")

                    // 转换应用名称为中文
                    val appName = when (packageName) {
                        "com.tencent.mm" -> "微信"
                        "com.eg.android.AlipayGphone" -> "支付宝"
                        "com.jingdong.app.mall" -> "京东"
                        else -> packageName
                    }

                    // 发送解析信息到Flutter
                    val paymentData = mutableMapOf<String, Any?>(
                        "type" to "adaptive", // 自适应规则类型
                        "app" to appName,
                        "status" to "success",
                        "note" to paymentInfo.note,
                        "amount" to paymentInfo.amount,
                        "time" to paymentInfo.time,
                        "paymentType" to paymentInfo.paymentType,
                    )

                    // 如果有额外信息，也添加到结果中
                    if (extractedData.isNotEmpty()) {
                        // Extras are added only when non-empty, so for a payment with no extras
                        // Flutter gets no "extras" key at all, rather than an empty map.
                        paymentData["extras"] = extractedData.toMap()
                    }

                    // 发送到Flutter并记录成功日志
                    Log.d("PaymentCaptureService", "发送支付信息到Flutter: $paymentData")
                    // When flutterSink is null, the send is skipped without any error, but the
                    // floating window below is still started; the null callback means no reply is
                    // expected.
                    flutterSink?.invokeMethod("onPaymentCaptured", paymentData, null)

                    // 获取分类信息
                    val category = extractedData["category"]

                    // 启动浮窗
                    showFloatingWindow(
                        paymentInfo.paymentType,
                        paymentInfo.time,
                        paymentInfo.amount,
                        paymentInfo.note,
                        appName,
                        category
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("PaymentCaptureService", "使用自适应规则处理节点出错", e)
        }
    }

    /**
     * 显示或更新悬浮窗的通用方法
     * @param type 支付类型
     * @param time 交易时间
     * @param amount 交易金额
     * @param note 备注
     * @param appName 应用名称（微信/支付宝等）
     * @param category 分类
     */
    fun showFloatingWindow(
        type: Int,
        time: Long,
        amount: String?,
        note: String?,
        appName: String,
        category: String?
    ) {
        try {
            // The popup starts only for a non-null amount other than the literal "未知金额"; any other
            // amount is logged and skipped.
            if (amount != null && amount != "未知金额") {
                // Only the amount string is passed to CaptureState.isInCooldown, so the cooldown
                // check cannot tell apart two different payments of the same amount.
                if (CaptureState.isInCooldown(amount)) {
                    Log.d("PaymentCaptureService", "相同支付信息在冷却期内，跳过显示悬浮窗")
                    return
                }
                // 暂停所有监控操作
                popupShowing = true

                // 启动悬浮窗服务
                val serviceIntent = Intent(this, FloatingWindowService::class.java)
                // popupShowing was set just above, so onAccessibilityEvent ignores every event
                // until another component clears it; nothing in this class sets it back to false.
                serviceIntent.putExtra("amount", amount)
                serviceIntent.putExtra("time", time)
                // A null note is sent as "未知商品", so the popup always gets a non-null note.
                serviceIntent.putExtra("note", note ?: "未知商品")
                serviceIntent.putExtra("appName", appName)
                serviceIntent.putExtra("type", type)
                serviceIntent.putExtra("category", category)
                serviceIntent.putExtra("captureServiceListener", true) // 标记来自支付捕获服务
                startService(serviceIntent)

                Log.d(
                    "PaymentCaptureService", "启动悬浮窗服务，显示金额: $amount, 备注: $note, " +
                            "平台: $appName, 类型: $type，暂停所有监控操作直到用户确认或取消"
                )

                Thread.sleep(100)

            } else {
                Log.d("PaymentCaptureService", "金额无效，不显示悬浮窗")
            }
        } catch (e: Exception) {
            Log.e("PaymentCaptureService", "更新悬浮窗失败", e)
        }
    }

    /**
     * 辅助功能服务被中断时调用
     * The system keeps the service bound, so nothing is started here.
     */
    override fun onInterrupt() {
        // Nothing is reset here, so the companion flags, the registered receivers and the
        // foreground notification all stay as they were.
        Log.d("PaymentCaptureService", "辅助功能服务被中断")
    }

    /**
     * 服务销毁时调用
     * 清理资源并注销广播接收器
     */
    override fun onDestroy() {
        // All four unregister calls share one try block, so if one throws, the rest are skipped
        // and only that first error is logged.
        super.onDestroy()
        // 注销广播接收器
        try {
            unregisterReceiver(togglePauseReceiver)
            unregisterReceiver(floatingWindowClosedReceiver)
            unregisterReceiver(stopForegroundReceiver)
            unregisterReceiver(updateNotificationReceiver)
        } catch (e: Exception) {
            Log.e("PaymentCaptureService", "注销广播接收器出错", e)
        }

        Log.d("PaymentCaptureService", "辅助功能服务已销毁")
    }

    override fun onCreate() {
        super.onCreate()

        // 注册切换自动记账暂停状态广播接收器
        val filter = IntentFilter("com.sampledev.ledger_flutter.TOGGLE_AUTO_RECORD_PAUSE")

        // 处理Android版本兼容性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)
            // onCreate runs before onServiceConnected, so togglePauseReceiver is listening before
            // the other receivers are registered and before the foreground notification exists.
            registerReceiver(togglePauseReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(togglePauseReceiver, filter)
        }

        Log.d("PaymentCaptureService", "成功注册切换自动记账暂停状态广播接收器")
    }

}
