/*
 * Handles the reply of a Flutter method-channel call that returns the account book list as a JSON
 * array string. success parses each entry into a BookInfo and, if the shared FloatingWindowService
 * has no book chosen yet, picks one. It then replaces the static global book cache and the
 * service's local cache under one lock and hands the list to AccountsListener. error,
 * notImplemented and any exception during that work go to FailureListener instead. The type field
 * picks one of two success variants, which differ only in how they handle null, non-string,
 * zero-length or zero-entry data.
 */
package account.model;

import android.util.Log;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import callback.AccountsListener;
import callback.FailureListener;
import io.flutter.plugin.common.MethodChannel;
import collection.ListUtils;
import util.LogUtils;

/** 处理账本列表请求的结果：解析账本、选定当前账本并更新悬浮窗服务的账本缓存 */
public final class AccountListCallback implements MethodChannel.Result {
	/**
	 * Receives the chosen bookId and bookName, and owns localBookCache, which success rewrites.
	 */
	public final FloatingWindowService service;
	public final AccountsListener accountsListener;
	/**
	 * Called on channel errors, on notImplemented and on any exception inside success's try block.
	 */
	public final FailureListener failureCallback;

	public AccountListCallback(FloatingWindowService service, AccountsListener accountsListener, FailureListener failureCallback, int type) {
		this.type = type;
		this.service = service;
		this.accountsListener = accountsListener;
		this.failureCallback = failureCallback;
	}

	/**
	 * 0 selects the variant that leaves both caches untouched on empty data. Any other value
	 * selects the variant that fills both caches with the single fallback book.
	 */
	public final int type;

	/**
	 * Both branches are identical. checkNotNullParameter throws when errorCode is null, so neither
	 * the log nor failureCallback runs in that case.
	 */
	@Override
	public void error(String errorCode, String errorMessage, Object data) {
		switch (type) {
			case 0:
				Intrinsics.checkNotNullParameter(errorCode, "errorCode");
				Log.e("FloatingWindowService", "获取账本数据失败: " + errorCode + ", " + errorMessage);
				failureCallback.onFailure();
				break;
			default:
				Intrinsics.checkNotNullParameter(errorCode, "errorCode");
				Log.e("FloatingWindowService", "获取账本数据失败: " + errorCode + ", " + errorMessage);
				failureCallback.onFailure();
				break;
		}
	}

	/**
	 * In both variants, a null, non-String or zero-length payload never reaches the JSON parser.
	 * It is answered with one fallback book whose id is empty and whose selected flag is true.
	 */
	@Override
	public void success(Object data) {
		switch (type) {
			case 0: {
				// Type 0 only resets bookId and bookName here; globalBookCache, localBookCache and
				// globalBookCacheReady keep their previous state.
				if (data == null || !(data instanceof String) || ((String) data).length() <= 0) {
					List<BookInfo> defaultAccounts = ListUtils.listOf(new BookInfo("", "\u9ed8\u8ba4\u8d26\u672c", false, false, true, false, false));
					this.service.bookId = "";
					this.service.bookName = "\u9ed8\u8ba4\u8d26\u672c";
					accountsListener.onBooksLoaded(defaultAccounts);
					break;
				}
				String d = (String) data;
				try {
					// Any of these makes the org.json calls throw, and the catch below turns it
					// into failureCallback: a payload that is not a JSON array, an element that is
					// not an object, or an element without id or name.
					JSONArray jsonArray = new JSONArray(d);
					List<BookInfo> items = (List) (List) new ArrayList();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject m = jsonArray.getJSONObject(i);
						String tempId = m.getString("id");
						String tempName = m.getString("name");
						// The five flags are optional and default to false. The BookInfo argument
						// order puts selected fifth, before shared and isMine.
						boolean hide = m.optBoolean("hide", false);
						boolean init = m.optBoolean("init", false);
						boolean shared = m.optBoolean("share", false);
						boolean isMine = m.optBoolean("mine", false);
						boolean selected = m.optBoolean("selected", false);
						Intrinsics.checkNotNull(tempId);
						Intrinsics.checkNotNull(tempName);
						items.add(new BookInfo(tempId, tempName, hide, init, selected, shared, isMine));
					}
					// An array that parses but has no elements is treated like an empty payload,
					// again without touching the caches.
					if (items.isEmpty()) {
						List<BookInfo> defaultAccounts = ListUtils.listOf(new BookInfo("", "\u9ed8\u8ba4\u8d26\u672c", false, false, true, false, false));
						this.service.bookId = "";
						this.service.bookName = "\u9ed8\u8ba4\u8d26\u672c";
						accountsListener.onBooksLoaded(defaultAccounts);
						break;
					} else {
						// A book is chosen only when the service has none yet; an existing bookId
						// is kept even if the new list lacks it. Example: for entries a (selected
						// false), b (selected true) and c (selected true), b is chosen as the
						// first selected one; with no selected entry, a is taken.
						if (this.service.bookId.length() == 0) {
							// 优先选择标记为 selected 的账本
							BookInfo defaultItem = null;
							Iterator it = items.iterator();
							while (it.hasNext()) {
								BookInfo item = (BookInfo) it.next();
								if (item.selected) {
									defaultItem = item;
									break;
								}
							}
							if (defaultItem != null) {
								Log.d("FloatingWindowService", "选择默认账本(selected=true): " + defaultItem.bookName);
								FloatingWindowService service = this.service;
								service.bookId = defaultItem.bookId;
								service.bookName = defaultItem.bookName;
							} else {
								Log.d("FloatingWindowService", "未找到默认账本，直接选择第一个账本: " + items.get(0).bookName);
								this.service.bookId = items.get(0).bookId;
								this.service.bookName = items.get(0).bookName;
							}
						}
						// Both caches and the ready flag are replaced inside one lock, so a reader
						// holding globalBookCacheLock sees them change together. The listener runs
						// only after the lock is released.
						synchronized (FloatingWindowService.globalBookCacheLock) {
							FloatingWindowService.globalBookCache.clear();
							FloatingWindowService.globalBookCache.addAll(items);
							FloatingWindowService.globalBookCacheReady = true;
							this.service.localBookCache.clear();
							this.service.localBookCache.addAll(items);
						}
						accountsListener.onBooksLoaded(items);
						break;
					}
				} catch (Exception e) {
					// Exceptions thrown by onBooksLoaded are caught here too, so failureCallback
					// can run after a list was already delivered.
					LogUtils.logError("解析账本数据失败: ", e.getMessage(), "FloatingWindowService", e);
					failureCallback.onFailure();
				}
				break;
			}
			default: {
				// Unlike type 0, this variant also writes the fallback book into both caches and
				// sets globalBookCacheReady, so cache readers see a single entry instead of the
				// previous books.
				if (data == null || !(data instanceof String) || ((String) data).length() <= 0) {
					List<BookInfo> defaultAccounts = ListUtils.listOf(new BookInfo("", "\u9ed8\u8ba4\u8d26\u672c", false, false, true, false, false));
					this.service.bookId = "";
					this.service.bookName = "\u9ed8\u8ba4\u8d26\u672c";
					synchronized (FloatingWindowService.globalBookCacheLock) {
						BookInfo defAccount = new BookInfo("", "\u9ed8\u8ba4\u8d26\u672c", false, false, true, false, false);
						this.service.localBookCache.clear();
						this.service.localBookCache.add(defAccount);
						FloatingWindowService.globalBookCache.clear();
						FloatingWindowService.globalBookCache.add(defAccount);
						FloatingWindowService.globalBookCacheReady = true;
					}
					accountsListener.onBooksLoaded(defaultAccounts);
					break;
				}
				String d = (String) data;
				try {
					JSONArray jsonArray = new JSONArray(d);
					List<BookInfo> temp = (List) (List) new ArrayList();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject m = jsonArray.getJSONObject(i);
						String tempId = m.getString("id");
						String tempName = m.getString("name");
						boolean hide = m.optBoolean("hide", false);
						boolean init = m.optBoolean("init", false);
						boolean shared = m.optBoolean("share", false);
						boolean isMine = m.optBoolean("mine", false);
						boolean selected = m.optBoolean("selected", false);
						Intrinsics.checkNotNull(tempId);
						Intrinsics.checkNotNull(tempName);
						temp.add(new BookInfo(tempId, tempName, hide, init, selected, shared, isMine));
					}
					// Zero entries get the same cache reset as the empty-payload case. The
					// listener call below then receives localBookCache, which now holds only the
					// fallback book.
					if (temp.isEmpty()) {
						ListUtils.listOf(new BookInfo("", "\u9ed8\u8ba4\u8d26\u672c", false, false, true, false, false));
						this.service.bookId = "";
						this.service.bookName = "\u9ed8\u8ba4\u8d26\u672c";
						synchronized (FloatingWindowService.globalBookCacheLock) {
							BookInfo defAccount = new BookInfo("", "\u9ed8\u8ba4\u8d26\u672c", false, false, true, false, false);
							this.service.localBookCache.clear();
							this.service.localBookCache.add(defAccount);
							FloatingWindowService.globalBookCache.clear();
							FloatingWindowService.globalBookCache.add(defAccount);
							FloatingWindowService.globalBookCacheReady = true;
						}
					} else {
						if (this.service.bookId.length() == 0) {
							// 优先选择标记为 selected 的账本
							BookInfo defaultItem = null;
							Iterator it = temp.iterator();
							while (it.hasNext()) {
								BookInfo item = (BookInfo) it.next();
								if (item.selected) {
									defaultItem = item;
									break;
								}
							}
							if (defaultItem != null) {
								Log.d("FloatingWindowService", "选择默认账本(selected=true): " + defaultItem.bookName);
								FloatingWindowService service = this.service;
								service.bookId = defaultItem.bookId;
								service.bookName = defaultItem.bookName;
							} else {
								Log.d("FloatingWindowService", "未找到默认账本，直接选择第一个账本: " + temp.get(0).bookName);
								this.service.bookId = temp.get(0).bookId;
								this.service.bookName = temp.get(0).bookName;
							}
						}
						synchronized (FloatingWindowService.globalBookCacheLock) {
							FloatingWindowService.globalBookCache.clear();
							FloatingWindowService.globalBookCache.addAll(temp);
							FloatingWindowService.globalBookCacheReady = true;
							this.service.localBookCache.clear();
							this.service.localBookCache.addAll(temp);
						}
					}
					// After an empty parse, the service's localBookCache list object itself is
					// passed; otherwise the freshly parsed list is passed.
					accountsListener.onBooksLoaded(temp.isEmpty() ? this.service.localBookCache : temp);
				} catch (Exception e) {
					LogUtils.logError("解析账本数据失败: ", e.getMessage(), "FloatingWindowService", e);
					failureCallback.onFailure();
				}
				break;
			}
		}
	}

	/**
	 * Both branches log that the list method is missing and report failure.
	 */
	@Override
	public void notImplemented() {
		switch (type) {
			case 0:
				Log.e("FloatingWindowService", "获取账本列表方法未实现");
				failureCallback.onFailure();
				break;
			default:
				Log.e("FloatingWindowService", "获取账本列表方法未实现");
				failureCallback.onFailure();
				break;
		}
	}
}
