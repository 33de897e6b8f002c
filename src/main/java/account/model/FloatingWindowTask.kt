/*
 * Runs one of four jobs for the FloatingWindowService it is given, chosen by the mode fixed at
 * construction: mode 0 logs whether book data was preloaded, mode 1 builds and shows the floating
 * window, mode 2 forwards a CategoryItem to the service, and any other mode asks the service to
 * refresh the window. The mode 1 path resets the save lock and removes any leftover view. It then
 * inflates the layout and wires its controls to ClickListener instances told apart only by an
 * integer code, adds a TouchListener for dragging, and adds the view to the WindowManager. All
 * state lives on the service, which the task shares with every listener it creates, and a failed
 * show clears the service's view reference and window flags.
 */
package account.model

import android.graphics.PixelFormat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import callback.AccountsListener
import com.lanralia.leopold_flutter.R
import com.lanralia.leopold_flutter.service.FloatingWindowService
import state.PointerState
import state.TouchState

/** The window's menu and drag listeners under the names this file uses. */
typealias ClickListener = MenuClickListener
typealias TouchListener = DragTouchListener

/**
 * Because mode never changes, each instance serves exactly one branch of invoke, and the same
 * service object is handed to every ClickListener and TouchListener built in mode 1.
 */
class FloatingWindowTask(
    val service: FloatingWindowService,
    val mode: Int,
) : AccountsListener {

    /**
     * The expected type of value depends on mode: a Boolean for modes 0 and 1, a CategoryItem for
     * mode 2, and it is ignored otherwise; a null or mismatched value makes the cast in that
     * branch throw.
     */
    override fun invoke(value: Any?): Any? {
        when (mode) {
            0 -> {
                val isSuccess = value as Boolean
                if (isSuccess) {
                    // The cache size is read when the message is logged, so it shows how many
                    // books the cache held after the preload finished.
                    Log.d(
                        "FloatingWindowService",
                        "服务初始化时成功预加载账本数据，共 ${service.localBookCache.size} 本账本"
                    )
                } else {
                    Log.d("FloatingWindowService", "服务初始化时预加载账本数据失败")
                }
            }

            1 -> {
                val isSuccess = value as Boolean
                // Since isSuccess is a non-null Boolean here, this is the same as a plain false
                // check; on failure the window is still shown, but with an empty bookId and the
                // fallback book name.
                if (isSuccess != true) {
                    Log.d("FloatingWindowService", "账本数据加载失败，使用默认账本显示悬浮窗")
                    service.bookId = ""
                    service.bookName = "默认账本"
                } else {
                    Log.d("FloatingWindowService", "账本数据加载成功，开始显示悬浮窗")
                }

                // 先确保所有状态都被重置
                Log.d(
                    "FloatingWindowService",
                    "[showFloatingWindowInternal] 当前账本ID: ${service.bookId}, 账本名称: ${service.bookName}, isGlobalBookCacheInitialized=${FloatingWindowService.globalBookCacheReady}"
                )
                // These two fields are reset before any view exists, so a saving flag or save time
                // left over from an earlier window cannot carry into the new one.
                service.saving = false
                service.lastSaveTime = 0
                Log.d("FloatingWindowService", "已重置防误触状态锁: isSaving=false, lastSaveTime=0")

                // 清理残留的悬浮窗视图
                if (service.floatingView != null) {
                    Log.w("FloatingWindowService", "发现floatingView不为null但isWindowAdded为false，尝试清理...")
                    try {
                        // removeView throws if the view is not attached to this WindowManager; the
                        // catch keeps that from stopping the show, and the reference is cleared
                        // either way just below.
                        service.windowManager?.removeView(service.floatingView)
                    } catch (e: Exception) {
                        Log.e("FloatingWindowService", "清理残留floatingView失败，可能不在视图树中", e)
                    }
                    service.floatingView = null
                }

                try {
                    // 创建悬浮窗视图
                    Log.d("FloatingWindowService", "初始化悬浮窗布局")
                    // Inflating with a null parent means the root's XML layout attributes are not
                    // applied; size and position come only from the WindowManager params passed to
                    // addView.
                    service.floatingView =
                        LayoutInflater.from(service).inflate(R.layout.floating_window, null)
                    // Set before any control is wired; the failure path at the end sets it back to
                    // false.
                    service.isMainWindowShowing = true // 明确标记主窗口正在显示

                    // 初始化悬浮窗控件和事件
                    service.floatingView?.let { view ->
                        // 关闭按钮点击事件
                        view.findViewById<TextView>(R.id.btn_close)?.setOnClickListener(
                            ClickListener(
                                service,
                                3
                            )
                        )

                        // 设置标题
                        view.findViewById<TextView>(R.id.titleText)?.apply {
                            // The title is chosen from autoRecord once, at show time; nothing in
                            // this method updates it later.
                            text = if (service.autoRecord) "自动记账" else "添加账单"
                            Log.d("FloatingWindowService", "设置悬浮窗标题: $text")
                        }

                        // 设置初始金额
                        view.findViewById<TextView>(R.id.amountText)!!.apply {
                            // An empty amount or any of the three zero spellings shows "0": "0.00"
                            // displays as "0", while "12.5" displays as is. Both branches set the
                            // same white text color, and the !! throws into the outer catch if
                            // amountText is missing.
                            if (service.amount.isNotEmpty() && service.amount != "0" && service.amount != "0.0" && service.amount != "0.00") {
                                text = service.amount
                                setTextColor(service.resources.getColor(android.R.color.white))
                            } else {
                                text = "0"
                                setTextColor(service.resources.getColor(android.R.color.white))
                            }
                        }

                        // 设置备注
                        view.findViewById<TextView>(R.id.noteText)!!.also { textView ->
                            service.updateNoteText(textView)
                            // The note text is filled before its listener is attached. The integer
                            // passed to each ClickListener here and below (3 through 9) is the
                            // only thing that tells these listeners apart.
                            textView.setOnClickListener(
                                ClickListener(
                                    service,
                                    4
                                )
                            )
                        }

                        // 分类类型 "1"（支出）标签点击事件
                        view.findViewById<TextView>(R.id.btn_date)
                            ?.setOnClickListener(
                                ClickListener(
                                    service,
                                    5
                                )
                            )

                        // 分类类型 "0"（收入）标签点击事件
                        view.findViewById<TextView>(R.id.btn_time)
                            ?.setOnClickListener(
                                ClickListener(
                                    service,
                                    6
                                )
                            )

                        // 分类类型 "2" 标签点击事件
                        view.findViewById<TextView>(R.id.btn_img)
                            ?.setOnClickListener(
                                ClickListener(
                                    service,
                                    7
                                )
                            )

                        // 其他操作按钮点击事件
                        view.findViewById<TextView>(R.id.btn_action)
                            ?.setOnClickListener(
                                ClickListener(
                                    service,
                                    8
                                )
                            )

                        // 设置初始日期时间文本
                        service.updateDateText()

                        // 设置键盘输入
                        service.setupKeypad(view)

                        // 更新确认按钮状态
                        service.updateConfirmButton(service.amount, false)

                        // 处理悬浮窗触摸事件，实现拖动功能
                        service.floatingView?.let {
                            // 创建状态追踪对象
                            val pointerState = PointerState()
                            // Two PointerState and two TouchState objects are created fresh for
                            // each show and are held only by this TouchListener, so drag tracking
                            // never carries over from a previous window.
                            val pointerState2 = PointerState()
                            val touchState = TouchState()
                            val touchState2 = TouchState()
                            // The listener sits on the root view, so by Android's normal touch
                            // dispatch it sees the touches that no child view consumed.
                            it.setOnTouchListener(
                                TouchListener(
                                    it,
                                    pointerState,
                                    pointerState2,
                                    touchState,
                                    touchState2,
                                    service
                                )
                            )
                        }
                        // 确保确认按钮正确设置
                        view.findViewById<TextView>(R.id.btn_confirm)!!.apply {
                            // The fallback label only affects what is passed to updateBookName;
                            // service.bookName itself is not changed here.
                            val displayBookName =
                                if (service.bookName.isEmpty()) "默认账本" else service.bookName
                            service.updateBookName(displayBookName)
                            // 确保按钮可用且可点击
                            isEnabled = true
                            // updateConfirmButton ran earlier with the amount, but these two
                            // assignments come after it, so the confirm button always ends up
                            // enabled and clickable at this point.
                            isClickable = true
                            setOnClickListener(
                                ClickListener(
                                    service,
                                    9
                                )
                            )
                        }.also { button ->
                            // 记录所有已设置的账本文本
                            Log.d(
                                "FloatingWindowService",
                                "已设置账本TextView: ${if (service.bookName.isEmpty()) "默认账本" else service.bookName}"
                            )
                        }

                        // 加载分类数据
                        Log.d("FloatingWindowService", "开始加载分类数据，类型: ${service.categoryType}")
                        // Categories are loaded last, after every control on the view has been set
                        // up, using whatever categoryType the service currently holds.
                        service.loadCategories(service.categoryType)
                    }

                    // 创建布局参数
                    val params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                    ).apply {
                        // With MATCH_PARENT in both directions, top-start gravity and a zero
                        // offset, the overlay covers the whole screen. FLAG_NOT_FOCUSABLE keeps
                        // the window from taking key focus, so text input comes through the keypad
                        // set up by setupKeypad.
                        gravity = Gravity.TOP or Gravity.START
                        x = 0
                        y = 0
                    }

                    // 计算顶部边距
                    val screenHeight = service.resources.displayMetrics.heightPixels
                    // The margin pushes the bottom container down so that it fills the bottom
                    // share of the screen set by defaultHeightRatio. For example, a ratio of 0.6
                    // on a 2400-pixel screen gives (1 - 0.6) × 2400 = 960, and toInt truncates any
                    // fraction.
                    val topMargin =
                        ((1 - FloatingWindowService.defaultHeightRatio) * screenHeight).toInt()

                    Log.d(
                        "FloatingWindowService",
                        "【悬浮窗高度】初始化时使用的高度设置: 比例=${FloatingWindowService.defaultHeightRatio}, 边距=$topMargin, 屏幕高度=$screenHeight"
                    )
                    service.floatingView?.findViewById<LinearLayout>(R.id.bottomContainer)
                        ?.let { container ->
                            val bottomParams = container.layoutParams as RelativeLayout.LayoutParams
                            // The cast assumes the container's parent is a RelativeLayout; any
                            // other layout type throws into the outer catch. Reassigning
                            // layoutParams is what makes the new margin take effect.
                            container.layoutParams = bottomParams.apply { this.topMargin = topMargin }
                        }

                    Log.d("FloatingWindowService", "准备添加悬浮窗到窗口管理器")
                    // addView throws if the overlay window cannot be added (for example, without
                    // overlay permission for TYPE_APPLICATION_OVERLAY), and windowAdded is set
                    // only after this call returns.
                    service.windowManager?.addView(service.floatingView, params)
                    service.windowAdded = true // 明确设置标志为true
                    Log.d("FloatingWindowService", "悬浮窗已成功显示")

                } catch (e: Exception) {
                    Log.e("FloatingWindowService", "添加悬浮窗失败", e)
                    // 尝试清理异常状态
                    try {
                        // The failure can come before or after addView, so the view may or may not
                        // be attached. A failed removeView is logged and swallowed, so the finally
                        // block still runs its resets.
                        service.floatingView?.let {
                            try {
                                service.windowManager?.removeView(it)
                            } catch (ex: Exception) {
                                Log.e("FloatingWindowService", "清理异常状态的悬浮窗失败", ex)
                            }
                        }
                    } finally {
                        // The finally block runs even if removal throws, so a failed show always
                        // ends with no view reference and windowAdded and isMainWindowShowing false.
                        service.floatingView = null
                        service.windowAdded = false
                        service.isMainWindowShowing = false
                    }
                }
            }

            2 -> {
                // The cast throws if mode 2 receives anything other than a CategoryItem.
                service.handleCategoryClick(value as CategoryItem)
            }

            else -> {
                // Any mode other than 0, 1 or 2 lands here, and value is not read.
                service.refreshFloatingWindow()
            }
        }

        // Every mode returns Unit, so callers get no result from the invocation.
        return Unit
    }
}
