/*
 * Routes Flutter method-channel calls to native Android actions, with each instance serving one
 * fixed group of methods chosen by the integer it is built with. The groups cover window
 * protection, stored category lists, payment-capture and overlay settings, user-data clearing, and
 * a widget check. Most of them read or write state that lives outside this class: companion fields
 * on MainActivity, static fields on PaymentCaptureService, FloatingWindowService and
 * SettingsHolder, and several SharedPreferences files. Changes that a foreground service must
 * reflect are signalled by broadcasts restricted to this app's own package. Every recognised
 * method answers its result exactly once, and an unknown name gets notImplemented.
 */
package app.channel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.lanralia.leopold_flutter.MainActivity
import com.lanralia.leopold_flutter.R
import com.lanralia.leopold_flutter.service.FloatingWindowService
import com.lanralia.leopold_flutter.service.PaymentCaptureService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.payment.PaymentRuleParser
import settings.SettingsHolder
import widgets.WidgetPresence

/**
 * The handlerId is fixed for the life of the instance. The values 0 to 3 select a named group, and
 * any other value, including a negative one, selects the widget group.
 */
class MethodChannelHandler(private val activity: MainActivity, private val handlerId: Int) : MethodChannel.MethodCallHandler {

    /**
     * 实现MethodCallHandler接口的onMethodCall方法
     * 处理Flutter端发送的方法调用
     * @param call Flutter端发送的方法调用
     * @param result 方法调用的结果回调
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Because the group never changes, a method sent on the wrong channel reaches that group's
        // notImplemented branch and not another group's handler. For example, "hasWidgets" sent to
        // an instance built with handlerId 2 ends in the else branch of handleSettingsChannel.
        when (handlerId) {
            // 应用安全保护相关方法
            0 -> handleAppProtectionChannel(call, result)
            //分类相关方法
            1 -> handleCategoryChannel(call, result)
            //设置相关方法
            2 -> handleSettingsChannel(call, result)
            //数据清理相关方法
            3 -> handleDataClearChannel(call, result)
            //其余编号为小组件相关方法
            else -> handleWidgetChannel(call, result)
        }
    }

    /**
     * 处理应用安全保护相关方法通道的methodCall
     *
     * @param call 包含方法名和参数的方法调用对象
     * @param result 用于返回方法执行结果的回调
     */
    private fun handleAppProtectionChannel(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // enableAppSecurity and disableAppSecurity change only the window flag and leave
        // secureWindow as it was. getAppProtection reports secureWindow, so the stored setting and
        // the live flag are moved by separate calls and can differ until both have been made.
        when (call.method) {
            "enableAppSecurity" -> {
                //启用应用指纹锁定安全设置
                // 启用FLAG_SECURE窗口标志，防止最近任务界面显示应用内容
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
                // 直接返回null，不需要额外的反馈
                result.success(null)
            }
            "disableAppSecurity" -> {
                //关闭应用指纹锁定安全设置
                // 清除FLAG_SECURE窗口标志，允许在最近任务界面显示应用内容
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // 直接返回null，不需要额外的反馈
                result.success(null)
            }
            "navigateBack" -> {
                //将应用退到后台
                activity.moveTaskToBack(true)
                // moveTaskToBack(true) sends the whole task to the background even when this
                // activity is not the root of the task. The activity is not finished, so Flutter
                // state survives a later return.
                result.success(null)
            }
            "getAppProtection" -> {
                //获取APP指纹锁定安全设置状态
                // 返回当前的应用指纹锁定安全设置状态
                result.success(MainActivity.Companion.secureWindow)
            }
            "updateAppProtection" -> {
                //更新APP指纹锁定安全设置
                // 从方法调用参数中获取安全设置状态，如果未提供则默认为false
                val isEnabled = call.argument<Boolean>("isEnabled") ?: false
                Log.d("MainActivity", "更新APP指纹锁定保护状态: $isEnabled")

                // 更新安全设置状态
                MainActivity.Companion.secureWindow = isEnabled

                // 关闭保护时清除窗口标志
                if (!isEnabled) {
                    // Here enabling only records the new state, and the flag itself is applied by
                    // enableAppSecurity. Disabling clears the flag at once, so switching
                    // protection off takes effect even if disableAppSecurity is never called. A
                    // missing isEnabled argument counts as false and therefore also clears the
                    // flag.
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }

                // 返回操作成功的确认
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 处理设置相关方法通道的methodCall
     *
     * 该方法处理与应用设置相关的所有方法调用，包括支付捕获、通知栏设置、权限检查等功能。
     * 这是应用的核心功能处理方法，负责与系统服务和用户界面的交互。
     *
     * @param call 包含方法名和参数的方法调用对象
     * @param result 用于返回方法执行结果的回调
     */
    private fun handleSettingsChannel(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // hideOverlay and showOverlay are passed on unchanged, and
        // handleFloatingWindowActionChannel switches on the method name a second time.
        when (call.method) {
            "hideOverlay", "showOverlay" -> handleFloatingWindowActionChannel(call, result)
            "flutterAppStarted" -> {
                //Flutter应用启动完成
                Log.d("MainActivity", "Flutter应用启动完成")
                // 设置服务已启用标志
                PaymentCaptureService.serviceEnabled = true

                // 检查无障碍服务是否已启用
                val accessibilityEnabled = activity.isAccessibilityServiceEnabled()

                // serviceEnabled is set before anything else. startPaymentCapture and
                // stopPaymentCapture persist auto_record_enabled only while it is true, so those
                // calls keep their state in memory alone until this method has run. The
                // notification broadcast goes out only when accessibility is on and capture is not
                // paused, and the result is true in every case.
                if (accessibilityEnabled) {
                    // 根据存储的配置决定是否自动启动支付捕获服务
                    if (!PaymentCaptureService.paused) {
                        // 发送广播更新前台服务通知
                        Log.d("MainActivity", "根据存储的配置自动启动支付捕获服务")
                        // Setting the package limits delivery to receivers inside this app. The
                        // same action string is sent again by updateNotificationAction, the two
                        // auto-record pause methods and startPaymentCapture.
                        val intent = Intent("com.example.bookkeeper.UPDATE_FOREGROUND_NOTIFICATION")
                        intent.setPackage(activity.packageName)
                        activity.sendBroadcast(intent)
                    } else {
                        Log.d("MainActivity", "根据存储的配置保持支付捕获服务暂停状态")
                    }
                }
                result.success(true)
            }
            "requestOverlayPermission" -> {
                //请求悬浮窗权限
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.packageName)
                    )
                )
                // The true result means only that the system settings screen was launched, not
                // that permission was granted. The caller has to ask checkOverlayPermission once
                // the user comes back.
                result.success(true)
            }
            "checkOverlayPermission" -> {
                //检查悬浮窗权限
                result.success(Settings.canDrawOverlays(activity))
            }
            "openAccessibilitySettings" -> {
                //打开无障碍设置
                activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                // As with the overlay request, true reports that the settings screen was opened,
                // not that any service is now enabled.
                result.success(true)
            }
            "startFloatingWindowService" -> {
                //启动悬浮窗服务
                result.success(activity.startFloatingWindow(call.arguments as? Map<*, *>))
            }
            "updateFloatingWindowHeight" -> {
                //更新悬浮窗高度
                val args = call.arguments as? Map<*, *> ?: mapOf<Any, Any>()
                // 获取高度比例参数，若未传入，则使用默认值0.8
                val heightRatio = (args["heightRatio"] as? Number)?.toDouble() ?: 0.8
                // A missing argument map becomes an empty map, and a missing or non-numeric
                // heightRatio falls back to 0.8. An Int such as 1 is accepted through Number and
                // becomes 1.0.
                Log.d("FloatingWindowService", "【悬浮窗高度】收到Flutter端更新请求: $heightRatio")

                // 更新静态变量
                FloatingWindowService.defaultHeightRatio = heightRatio
                // The static default is stored before the live update is tried. A window created
                // later therefore uses the new ratio even when no window is showing now.
                Log.d("FloatingWindowService", "【悬浮窗高度】已更新静态高度比例: $heightRatio")

                // 更新正在显示的悬浮窗
                // 尝试获取服务实例，如果实例不存在或悬浮窗未添加到WindowManager，则跳过更新
                val service = FloatingWindowService.instance
                // The live view is touched only when the service instance exists and windowAdded
                // is true. Otherwise only the static default changes.
                if (service != null && service.windowAdded) {
                    // 获取悬浮窗的根视图，如果为空则跳过后续的高度更新逻辑
                    val floatingView = service.floatingView
                    if (floatingView != null) {
                        try {
                            // 获取屏幕高度以计算正确的尺寸
                            val displayMetrics = floatingView.context?.resources?.displayMetrics
                            // The value 1920 is used when the view has no context or resources.
                            // The top margin is the share of the screen outside the ratio,
                            // truncated by toInt: with a ratio of 0.8 and a height of 2400, the
                            // margin is (0.2 × 2400) = 480 px, leaving the lower 80% for the
                            // container.
                            val screenHeight = displayMetrics?.heightPixels ?: 1920

                            // 计算内容容器的顶部边距：屏幕高度中高度比例以外的部分
                            val containerHeight = ((1.0 - heightRatio) * screenHeight).toInt()

                            // 获取内部容器并更新其LayoutParams
                            val contentContainer =
                                service.floatingView?.findViewById<LinearLayout>(R.id.bottomContainer)
                            // The cast assumes the container's parent is a RelativeLayout. A
                            // ClassCastException, like any other failure in this block, is caught
                            // and logged. Assigning layoutParams back makes the view request a new
                            // layout, which is what makes the margin change visible.
                            if (contentContainer != null) {
                                // 获取当前的 LayoutParams
                                val params =
                                    contentContainer.layoutParams as RelativeLayout.LayoutParams

                                // 设置内容容器的顶部边距
                                params.topMargin = containerHeight

                                // 应用更新后的参数
                                contentContainer.layoutParams = params
                            }

                            Log.d(
                                "FloatingWindowService",
                                "悬浮窗高度已实时更新: 比例=" + heightRatio + ", 边距=" + containerHeight
                            )
                        } catch (e: Exception) {
                            // 记录更新悬浮窗高度时发生的异常
                            Log.e("FloatingWindowService", "更新悬浮窗高度失败: " + e.message, e)
                        }
                    }
                }
                // The result is true whether or not a live window was found or updated, so it
                // confirms only that the ratio was received.
                result.success(true)
            }
            "getNotificationAction" -> {
                //获取通知栏动作
                Log.d("MainActivity", "获取通知栏动作: " + MainActivity.Companion.notificationAction)
                // The value comes from the in-memory companion field. This handler does not read
                // it back from notification_settings.
                result.success(MainActivity.Companion.notificationAction)
            }
            "updateNotificationAction" -> {
                //更新通知栏动作
                val action = call.argument<String>("action") ?: "open_app"

                // 更新静态变量
                MainActivity.Companion.notificationAction = action

                // 保存到SharedPreferences
                try {
                    // A missing action argument becomes "open_app". The companion field is set
                    // before the save, so a failed save leaves memory and disk different until the
                    // next successful write.
                    val sharedPreferences =
                        activity.getSharedPreferences("notification_settings", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    editor.putString(
                        "notification_action",
                        MainActivity.Companion.notificationAction
                    )
                    editor.apply()
                    Log.d(
                        "MainActivity",
                        "已保存通知栏动作到SharedPreferences: " + MainActivity.Companion.notificationAction
                    )
                } catch (e: Exception) {
                    Log.e("MainActivity", "保存通知栏动作失败", e)
                }

                // 发送广播通知服务更新
                val intent = Intent("com.example.bookkeeper.UPDATE_FOREGROUND_NOTIFICATION")
                intent.setPackage(activity.packageName)
                // The broadcast is sent whatever happened to the save, so the foreground
                // notification is refreshed from the new in-memory value either way.
                activity.sendBroadcast(intent)
                Log.d("MainActivity", "更新通知栏动作: " + action)
                result.success(true)
            }
            "getAutoRecordPaused" -> {
                //获取自动记账暂停状态


                Log.d("MainActivity", "获取自动记账暂停状态: " + MainActivity.Companion.autoRecordPaused)
                // MainActivity's autoRecordPaused is a separate flag from
                // PaymentCaptureService.paused. The three auto-record methods change only the
                // former, while start and stopPaymentCapture change only the latter.
                result.success(MainActivity.Companion.autoRecordPaused)
            }
            "toggleAutoRecordPaused" -> {
                //切换自动记账暂停状态

                // 切换暂停状态
                MainActivity.Companion.autoRecordPaused =
                    !MainActivity.Companion.autoRecordPaused

                // 保存暂停状态到SharedPreferences
                activity.saveAutoRecordPauseState()

                // 更新前台服务通知
                val intent = Intent("com.example.bookkeeper.UPDATE_FOREGROUND_NOTIFICATION")
                intent.setPackage(activity.packageName)
                activity.sendBroadcast(intent)

                Log.d("MainActivity", "切换自动记账暂停状态，新状态: " + MainActivity.Companion.autoRecordPaused)
                // This returns the flipped value rather than a success flag. Starting from false,
                // one call stores true, persists it through saveAutoRecordPauseState, broadcasts,
                // and answers true.
                result.success(MainActivity.Companion.autoRecordPaused)
            }
            "updateAutoRecordPaused" -> {
                //更新自动记账暂停状态

                val isPaused = call.argument<Boolean>("isPaused") ?: false

                // 更新静态变量
                MainActivity.Companion.autoRecordPaused = isPaused

                // 保存暂停状态到SharedPreferences
                activity.saveAutoRecordPauseState()

                // 更新前台服务通知
                val intent = Intent("com.example.bookkeeper.UPDATE_FOREGROUND_NOTIFICATION")
                intent.setPackage(activity.packageName)
                activity.sendBroadcast(intent)

                Log.d("MainActivity", "更新自动记账暂停状态: " + isPaused)
                // A missing isPaused argument counts as false, so a call without arguments resumes
                // auto-recording.
                result.success(true)
            }
            "startPaymentCapture" -> {
                //启动支付捕获功能
                Log.d("MainActivity", "启动支付捕获功能")

                // 记录当前的支付应用配置
                Log.d(
                    "MainActivity",
                    "当前支付应用配置: 微信=" + PaymentCaptureService.wechatEnabled +
                            ", 支付宝=" + PaymentCaptureService.alipayEnabled +
                            ", 京东=" + PaymentCaptureService.jdEnabled
                )

                // 重置暂停标志
                PaymentCaptureService.paused = false

                // 保存自动记账状态到SharedPreferences
                if (PaymentCaptureService.serviceEnabled) {
                    // The preference write depends on serviceEnabled, which this handler sets in
                    // flutterAppStarted. The paused flag is cleared either way, and the write is
                    // only what carries the state across restarts.
                    try {
                        val sharedPreferences = activity.getSharedPreferences(
                            "flutter_payment_settings", Context.MODE_PRIVATE
                        )
                        val editor = sharedPreferences.edit()
                        editor.putBoolean(
                            "auto_record_enabled",
                            true
                        ) // 自动记账启用为true
                        editor.apply()
                        Log.d("MainActivity", "已保存自动记账状态到SharedPreferences: 已启用")
                    } catch (e: Exception) {
                        Log.e("MainActivity", "保存自动记账状态失败", e)
                    }
                }

                Log.d("MainActivity", "已重置辅助功能服务暂停标志，允许监控")

                // 检查无障碍服务是否已启用
                val accessibilityEnabled = activity.isAccessibilityServiceEnabled()
                // With accessibility off, capture is still unpaused in memory. Only the
                // notification broadcast is skipped, and the answer stays true.
                if (!accessibilityEnabled) {
                    Log.d("MainActivity", "辅助功能服务未启用")
                } else {
                    // 发送广播以确保服务更新通知
                    val intent =
                        Intent("com.example.bookkeeper.UPDATE_FOREGROUND_NOTIFICATION")
                    intent.setPackage(activity.packageName)
                    activity.sendBroadcast(intent)
                    Log.d("MainActivity", "已发送更新前台服务通知的广播")
                }
                result.success(true)
            }
            "stopPaymentCapture" -> {
                //停止支付捕获功能
                Log.d("MainActivity", "停止支付捕获功能")
                // Unlike startPaymentCapture, stopping does not check the accessibility state and
                // sends a different action that asks for the foreground service to stop. Any
                // failure is logged and the answer is still true.
                try {
                    // 设置 paused 标志为 true 以停止支付捕获功能
                    PaymentCaptureService.paused = true
                    Log.d("MainActivity", "已设置辅助功能服务暂停监控")

                    // 保存自动记账状态到SharedPreferences
                    if (PaymentCaptureService.serviceEnabled) {
                        try {
                            val sharedPreferences = activity.getSharedPreferences(
                                "flutter_payment_settings", Context.MODE_PRIVATE
                            )
                            val editor = sharedPreferences.edit()
                            editor.putBoolean(
                                "auto_record_enabled",
                                false
                            ) // 自动记账禁用为false
                            editor.apply()
                            Log.d("MainActivity", "已保存自动记账状态到SharedPreferences: 已禁用")
                        } catch (e: Exception) {
                            Log.e("MainActivity", "保存自动记账状态失败", e)
                        }
                    }

                    // 发送停止前台服务的广播
                    val intent =
                        Intent("com.example.bookkeeper.STOP_FOREGROUND_SERVICE")
                    intent.setPackage(activity.packageName)
                    activity.sendBroadcast(intent)
                    Log.d("MainActivity", "已发送停止前台服务通知的广播")
                } catch (e: Exception) {
                    Log.e("MainActivity", "停止支付捕获功能失败", e)
                }
                result.success(true)
            }
            "isNotificationListenerEnabled" -> {
                //检查通知访问权限
                val packageName: String = activity.packageName
                // The secure setting holds the component names of enabled listeners in one string,
                // or null when none is enabled. Null gives false, and otherwise the check is a
                // substring test for this package name.
                val flat =
                    Settings.Secure.getString(
                        activity.contentResolver,
                        "enabled_notification_listeners"
                    )
                val isEnabled = flat != null && flat.contains(packageName)
                Log.d("MainActivity", "检查通知访问权限: " + isEnabled)
                result.success(isEnabled)
            }
            "openNotificationListenerSettings" -> {
                //打开通知访问设置页面
                activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                Log.d("MainActivity", "打开通知访问设置页面")
                result.success(true)
            }
            "isAccessibilityServiceEnabled" -> {
                //检查无障碍功能是否启用
                result.success(activity.isAccessibilityServiceEnabled())
            }
            "getRecordKernelSettings" -> {
                //获取自动记账内核设置
                // 从静态内存读取
                val wechatKernel = SettingsHolder.wechatMode
                // The three modes are read from SettingsHolder's in-memory fields and returned as
                // a string map keyed wechatKernel, alipayKernel and jdKernel. Those keys match the
                // argument names that updateRecordKernelSettings accepts.
                val alipayKernel = SettingsHolder.alipayMode
                val jdKernel = SettingsHolder.jdMode

                // 创建返回结果
                val settings: Map<String, String> = mapOf(
                    "wechatKernel" to wechatKernel,
                    "alipayKernel" to alipayKernel,
                    "jdKernel" to jdKernel
                )

                Log.d("MainActivity", "获取自动记账内核设置: " + settings)
                result.success(settings)
            }

            "updateRecordKernelSettings" -> {
                //更新自动记账内核设置
                // 获取参数
                val wechatKernel = call.argument<String>("wechatKernel") ?: "accessibility"
                // Any missing mode becomes "accessibility", and any other string is stored as
                // given without a check. This handler writes only the SettingsHolder fields and no
                // preferences file.
                val alipayKernel = call.argument<String>("alipayKernel") ?: "accessibility"
                val jdKernel = call.argument<String>("jdKernel") ?: "accessibility"

                // 1. 更新内存缓存
                SettingsHolder.wechatMode = wechatKernel
                SettingsHolder.alipayMode = alipayKernel
                SettingsHolder.jdMode = jdKernel
                Log.d("KernelSettingsUtil", "更新内核设置内存缓存 - 微信: " + wechatKernel + ", 支付宝: " + alipayKernel + ", 京东: " + jdKernel)
                Log.d("MainActivity", "更新自动记账内核设置: 微信=" + wechatKernel + ", 支付宝=" + alipayKernel + ", 京东=" + jdKernel)
                result.success(true)
            }

            "updateEnabledPaymentApps" -> {
                //更新启用的支付应用
                val wechatEnabled = call.argument<Boolean>("wechat") != false
                // Comparing with != false treats a missing or null argument as enabled, so only an
                // explicit false disables an app. A map holding just one key set to false turns
                // that app off and leaves the other two on.
                val alipayEnabled = call.argument<Boolean>("alipay") != false
                val jdEnabled = call.argument<Boolean>("jd") != false

                // 更新PaymentCaptureService中的静态变量
                PaymentCaptureService.wechatEnabled = wechatEnabled
                PaymentCaptureService.alipayEnabled = alipayEnabled
                PaymentCaptureService.jdEnabled = jdEnabled

                Log.d(
                    "PaymentCaptureService",
                    "已更新支付应用配置: 微信=" + PaymentCaptureService.wechatEnabled +
                            ", 支付宝=" + PaymentCaptureService.alipayEnabled +
                            ", 京东=" + PaymentCaptureService.jdEnabled
                )

                Log.d(
                    "MainActivity",
                    "更新启用的支付应用: 微信=" + wechatEnabled + ", 支付宝=" + alipayEnabled + ", 京东=" + jdEnabled
                )
                result.success(true)
            }
            "updateArConfig" -> {
                //更新AR配置
                try {
                    // 从Flutter接收配置
                    val arguments: Any? = call.arguments
                    val config = when (arguments) {
                        is Map<*, *> -> {
                            // The cast is unchecked, so key and value types are not verified at
                            // this point and the map is handed to the parser as it is.
                            @Suppress("UNCHECKED_CAST")
                            arguments as Map<String, Any>
                        }
                        else -> {
                            Log.e("MainActivity", "更新AR配置失败: 配置为null或类型错误")
                            result.success(false)
                            // This return leaves handleSettingsChannel after answering false, so
                            // no second answer is sent for the same call.
                            return
                        }
                    }

                    Log.d("PaymentCaptureService", "准备更新AR配置")

                    // 更新配置
                    var success: Boolean
                    try {
                        // The answer is the parser's own boolean, and an exception thrown inside
                        // the parser becomes false instead of reaching Flutter as an error.
                        success = PaymentRuleParser.updateArConfig(config)

                        if (success) {
                            Log.d("PaymentCaptureService", "成功更新AR配置")
                        } else {
                            Log.e("PaymentCaptureService", "更新AR配置失败")
                        }
                    } catch (e: Exception) {
                        Log.e("PaymentCaptureService", "更新AR配置时发生异常", e)
                        success = false
                    }

                    Log.d("MainActivity", "更新AR配置: 成功=$success")
                    result.success(success)
                } catch (e: Exception) {
                    Log.e("MainActivity", "更新AR配置失败", e)
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 处理分类信息相关方法通道的methodCall
     *
     * 该方法处理与分类信息相关的方法调用，包括获取/设置分类数据等功能。
     * 分类数据按类型分别保存。
     *
     * @param call 包含方法名和参数的方法调用对象
     * @param result 用于返回方法执行结果的回调
     */
    private fun handleCategoryChannel(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "setCategoryData" -> {
                //设置分类数据
                val type = call.argument<String>("type") ?: "1" // 分类类型
                // A missing type becomes "1", and the list is kept under the key "categories_"
                // plus the type, so type "2" is stored as categories_2. The categories string is
                // saved as given without being parsed, and a missing one is stored as "[]".
                val data = call.argument<String>("categories") ?: "[]" // 分类数据

                Log.d("MainActivity", "保存分类数据: type=$type, data=$data")

                // 保存到SharedPreferences
                activity.getSharedPreferences(
                    "category_data",
                    Context.MODE_PRIVATE
                )
                    .edit()
                    .putString("categories_$type", data)
                    .apply()

                // A later call for the same type overwrites the earlier list. apply writes to disk
                // in the background, but a read made after it in the same process already sees the
                // new value.
                result.success(true)
            }
            "getCategoryData" -> {
                //获取分类数据
                val type = call.argument<String>("type") ?: "1" // 分类类型

                // 从SharedPreferences获取数据
                val data = activity.getSharedPreferences(
                    "category_data",
                    Context.MODE_PRIVATE
                )
                    .getString("categories_$type", "[]") ?: "[]"

                // A type that was never saved returns "[]". The extra elvis only covers the
                // nullable return type of getString.
                Log.d("MainActivity", "获取分类数据: type=$type, data=$data")

                // 返回完整的数据结构
                result.success(data)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 处理小组件相关方法通道的methodCall
     *
     * 该方法处理与桌面小组件相关的方法调用，包括检查小组件存在状态等功能。
     *
     * @param call 包含方法名和参数的方法调用对象
     * @param result 用于返回方法执行结果的回调
     */
    private fun handleWidgetChannel(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "hasWidgets" -> {
                //检查是否存在小组件实例
                var hasWidget = false
                try {
                    // Any exception from the presence check is turned into false, so Flutter
                    // always receives a boolean.
                    hasWidget = WidgetPresence.hasActiveWidgets(activity)
                } catch (e: Exception) {
                    Log.e("MainActivity", "检查小组件是否存在失败: " + e.message, e)
                    hasWidget = false
                }
                // 返回检测结果给Flutter侧
                result.success(hasWidget)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 处理有关数据清理相关的methodCall
     *
     * 该方法处理与数据清理相关的方法调用，如清除用户数据等功能。
     * 当收到清理用户数据请求时，会尝试通过FloatingWindowService实例进行清理，
     * 如果服务实例不存在，会尝试启动服务后再进行清理。同时会清理SharedPreferences中的分类数据。
     *
     * @param call 包含方法名和参数的方法调用对象
     * @param result 用于返回方法执行结果的回调
     */
    private fun handleDataClearChannel(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "clearUserData" -> {
                // 执行清理用户数据请求
                Log.d("MainActivity", "收到清理用户数据请求")
                // 1. 清理FloatingWindowService中的用户数据
                // instance是FloatingWindowService类的静态变量，代表 FloatingWindowService 服务的实例
                val floatingWindowService = FloatingWindowService.instance
                // When the service is running, its data is cleared synchronously here. Otherwise
                // the service is started and a single retry is scheduled.
                if (floatingWindowService != null) {
                    floatingWindowService.clearUserData() // 调用FloatingWindowService的clearUserData方法清理用户数据
                    Log.d("MainActivity", "已调用FloatingWindowService的clearUserData方法")
                } else {
                    // 如果服务实例为空（可能是服务未启动），记录警告日志
                    Log.w("MainActivity", "FloatingWindowService实例不存在，无法清理服务中的用户数据")
                    try {
                        // 如果服务实例不存在，尝试重新启动服务
                        val serviceIntent = Intent(activity, FloatingWindowService::class.java)
                        activity.startService(serviceIntent)
                        // 延迟执行数据清理操作，因为服务启动是异步的
                        val handler = Handler(Looper.getMainLooper())
                        // 创建一个Runnable对象，用于重试清理操作
                        val retryClear = Runnable {
                            val retryClearInstance = FloatingWindowService.instance
                            // 如果重试时服务实例不为空
                            if (retryClearInstance != null) {
                                // 调用FloatingWindowService的clearUserData方法清理用户数据
                                retryClearInstance.clearUserData()
                                Log.d("MainActivity", "重新启动服务后成功调用clearUserData方法")
                            }
                        }
                        // The retry runs once, on the main looper, after 1000 ms. If the instance
                        // is still null at that moment, nothing is cleared and nothing is logged.
                        handler.postDelayed(retryClear, 1000) // 延迟1秒执行
                    } catch (e: Exception) {
                        Log.e("MainActivity", "启动FloatingWindowService失败", e)
                    }
                }
                // 2. 清理SharedPreferences中的分类数据（持久化存储）
                activity.getSharedPreferences(
                    "category_data",
                    Context.MODE_PRIVATE
                ) // category_data 是 SharedPreferences 的文件名，存储分类相关的数据
                    .edit()
                    .clear() // 清空所有分类数据
                    .apply() // 应用更改到 SharedPreferences
                // The category_data file is emptied for every type on both paths. The true answer
                // below is sent before any delayed retry has run, so it does not confirm that the
                // service's data was cleared.
                Log.d("MainActivity", "用户数据清理完成")
                // 返回成功状态给Flutter侧
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 处理与悬浮窗交互响应的methodCall
     *
     * 该方法处理与悬浮窗交互相关的方法调用，如关闭悬浮窗，显示悬浮窗等功能。
     * 当收到隐藏悬浮窗请求时，会停止FloatingWindowService服务。
     * 当收到显示悬浮窗请求时，会检查是否有悬浮窗权限，如果有则启动悬浮窗服务。
     *
     * @param call 包含方法名和参数的方法调用对象
     * @param result 用于返回方法执行结果的回调
     */
    private fun handleFloatingWindowActionChannel(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "hideOverlay" -> {
                //隐藏悬浮窗
                var success = false
                try {
                    // 停止悬浮窗服务
                    val intent = Intent(activity, FloatingWindowService::class.java)
                    // The boolean returned by stopService is not used, so success is true even
                    // when no overlay service was running.
                    activity.stopService(intent)
                    success = true
                } catch (e: Exception) {
                    Log.e("MainActivity", "隐藏悬浮窗失败", e)
                    success = false
                }
                result.success(success)
            }
            "showOverlay" -> {
                //显示悬浮窗
                // 检查是否有悬浮窗权限
                if (!Settings.canDrawOverlays(activity)) {
                    // Without overlay permission, the answer is false and no start is attempted.
                    Log.d("MainActivity", "没有悬浮窗权限")
                    result.success(false)
                    return
                }
                var success = false
                try {
                    // 启动悬浮窗服务
                    val service = Intent(
                        activity,
                        FloatingWindowService::class.java
                    )
                    // true means only that the start request was made. The window itself is
                    // created by the service after this call returns.
                    activity.startService(service)
                    Log.d("MainActivity", "悬浮窗服务已启动，等待支付信息")
                    success = true
                } catch (e: Exception) {
                    Log.e("MainActivity", "显示悬浮窗失败", e)
                    success = false
                }
                result.success(success)
            }
            else -> result.notImplemented()
        }
    }
}
