/*
 * Builds and posts all of Orderly's order notifications and reports how the phone is set up to
 * deliver them. `ring` posts one alarm-style card per order, tagged by order uuid. It keeps a
 * short-lived record of posts and cancels in `recent`, because the system's notification list lags
 * behind. `regroup` then reads that record plus the system list and reposts cards into or out of a
 * shared stack, adding or removing a summary card. `handled`, `done` and `note` cancel or replace
 * cards by the same (tag, id) pairs they were posted with, so the tags and ids must stay in step
 * across these methods.
 */
package com.brameto.manager.nativeext

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brameto.manager.R
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Orderly's notifications: the ringing card for a new order, the quieter order
 * updates and the coach tips.
 *
 * Each ring gets its own card, tagged `ring:<uuid>` so it can be cancelled exactly
 * when that order is handled. Once more than [ALONE_MAX] rings are showing they are
 * stacked under one summary card.
 */
object OrderAlerts {
  /**
   * Channel ids are fixed keys. Once a channel exists, `ensureChannels` never touches it again, so
   * changing its settings below only reaches installs that do not have the channel yet.
   */
  const val RING_CHANNEL = "orderly-new-orders"
  const val TELL_CHANNEL = "orderly-order-news"

  /** Tips from Orderly: set-up steps and reminders. Its own channel so a merchant can mute
   *  them without touching the rings. */
  const val COACH_CHANNEL = "orderly-coach"

  /**
   * The hex literal is larger than Int.MAX_VALUE, so Kotlin reads it as a Long. toInt() keeps the
   * same 32 bits as an ARGB colour int.
   */
  const val ACCENT = 0xFFC4510A.toInt()
  /** Broadcast within the app when an order's ring has been handled. */
  const val ORDER_HANDLED = "com.brameto.manager.ORDER_HANDLED"

  /**
   * All ring cards share this id and differ only by tag. Cancelling one therefore needs both
   * `tag(uuid)` and RING_ID.
   */
  private const val RING_ID = 4001
  private const val DONE_ID = 4002
  private const val RING_GROUP = "orderly-ring"
  private const val SUMMARY_TAG = "ring-summary"
  private const val SUMMARY_ID = 4005
  // Rings that may stand alone before they are stacked under the summary.
  private const val ALONE_MAX = 3

  /** Whether the app is in the foreground, as last reported. */
  @Volatile
  var appVisible: Boolean = false

  // Our own record of what is showing, tagged with when we last touched it. Consulted
  // on top of the system's list, because that list lags: a card cancelled or posted a
  // moment ago may not be reflected in it yet.
  private val recent = ConcurrentHashMap<String, Pair<Boolean, Long>>()
  /**
   * 600,000 ms. Both the ring cards and the stack summary use it as their timeout.
   */
  private const val TEN_MIN = 10 * 60_000L

  // Strips the age suffix from a title such as "New order · waiting 4 min".
  private val WAITING = Regex(""" · waiting \d+ min""")

  // One ring card per order: keyed on the order, not the push.
  private fun tag(order: String) = "ring:$order"

  /**
   * Is the app actually on screen? [appVisible] alone is not enough: the screen must
   * also be on and not behind the lock screen.
   */
  fun visibleNow(c: Context): Boolean {
    // Returns early so the system services are only queried when the app claims to be visible.
    if (!appVisible) return false
    val kg = c.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isInteractive && !kg.isKeyguardLocked
  }

  /**
   * Creates the ring, update and coach channels if they do not exist yet.
   */
  fun ensureChannels(c: Context) {
    // Notification channels only exist from API 26, so older phones skip this and use the
    // builders' own priority and sound settings.
    if (Build.VERSION.SDK_INT < 26) return
    val nm = c.getSystemService(NotificationManager::class.java)

    // Each channel is created only when it is missing. Settings the merchant has changed on an
    // existing channel are left alone.
    if (nm.getNotificationChannel(RING_CHANNEL) == null) {
      // The app's own ringer sound, played on the alarm usage.
      val ringtone = Uri.parse("android.resource://${c.packageName}/${R.raw.notify}")
      val ring = NotificationChannel(
        RING_CHANNEL,
        "New orders",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Rings until someone accepts. Shows on the lock screen."
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        enableVibration(true)
        // Android reads this as off/on pairs starting with a delay: no delay, then three 600 ms
        // buzzes separated by 400 ms pauses.
        vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 600)
        enableLights(true)
        lightColor = ACCENT
        setShowBadge(true)
        // The channel only asks to bypass Do Not Disturb. `status` reports what the system
        // actually granted through `canBypassDnd`.
        setBypassDnd(true)
        setSound(
          ringtone,
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
      }
      nm.createNotificationChannel(ring)
    }

    if (nm.getNotificationChannel(TELL_CHANNEL) == null) {
      val tell = NotificationChannel(
        TELL_CHANNEL,
        "Order updates",
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = "Accepted, ready, paid, cancelled"
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
      nm.createNotificationChannel(tell)
    }

    if (nm.getNotificationChannel(COACH_CHANNEL) == null) {
      nm.createNotificationChannel(
        NotificationChannel(
          COACH_CHANNEL,
          "Orderly tips",
          NotificationManager.IMPORTANCE_LOW,
        ).apply {
          description = "Set-up steps and reminders from Orderly. Quiet."
          setShowBadge(false)
        },
      )
    }
  }

  // Posts the ringing card for a new order. A push without an order uuid only rings
  // when it is a test ("test": "1" or the order_test type).
  fun ring(c: Context, d: Map<String, String>) {
    // The `return` inside the inline `ifBlank` lambda leaves `ring` entirely. So a push with a
    // blank uuid that is not a test posts nothing, and a test push (the test flag or the
    // order_test type) rings under the uuid "test".
    val uuid = d["order_uuid"].orEmpty().ifBlank {
      if (d["test"] == "1" || d["type"] == "order_test") "test" else return
    }
    // Everything below assumes posting is allowed. With no permission, nothing is recorded or
    // regrouped.
    if (!OrderNotifier.canPost(c)) return
    ensureChannels(c)

    // A quiet ring updates the card without alerting again and never goes full screen.
    val quiet = d["quiet"] == "1"

    val pushId = d["push_id"].orEmpty()

    // A push is a demo when either flag is set, even if it carries a real uuid. That choice
    // switches the accept action and the screen the card opens.
    val demo = d["test"] == "1" || d["type"] == "order_test"
    val title = d["title"].orEmpty().ifBlank { "New order" }
    val body = d["body"].orEmpty()

    // Request codes mix the uuid hash with a different constant per intent. This keeps each
    // order's accept, open, view and full-screen intents apart, since FLAG_UPDATE_CURRENT would
    // otherwise overwrite one with another.
    val accept = PendingIntent.getBroadcast(
      c, uuid.hashCode() xor 0x41,
      Intent(c, ActionReceiver::class.java)
        .setAction(if (demo) "com.brameto.manager.TEST_ACCEPT" else "com.brameto.manager.ACCEPT")
        .putExtra("order_uuid", uuid)
        .putExtra("push_id", pushId)
        .putExtra("title", title)
        .putExtra("body", body),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // A test ring has no order to open, so it goes to /never-miss instead.
    val open = if (demo) Links.intent(c, "/never-miss") else Links.order(c, uuid)

    // The group is chosen from the other live rings. For example, with three rings already
    // showing, this fourth one joins RING_GROUP straight away; with two showing, it uses its own
    // tag as a group of one.
    val b = NotificationCompat.Builder(c, RING_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_orderly)
      .setColor(ACCENT)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(false)
      .setOnlyAlertOnce(quiet)
      // A ring nobody answered is not a ring anymore.
      .setTimeoutAfter(TEN_MIN)
      .setWhen(System.currentTimeMillis())
      .setShowWhen(true)
      .setContentIntent(Links.pending(c, open, uuid.hashCode() xor 0x56))
      // Joins the shared stack once enough other rings are showing.
      .setGroup(if ((liveRings(c) - tag(uuid)).size >= ALONE_MAX) RING_GROUP else tag(uuid))
      .addAction(0, "Accept", accept)
      .addAction(
        0, "View",
        Links.pending(c, open, uuid.hashCode() xor 0x57),
      )

    // The full-screen, call-like ring is opt in.
    if (!quiet && ringLikeCall(c)) {
      // Attached only for a loud ring with the opt-in on. `regroup` strips it again whenever it
      // reposts a card.
      b.setFullScreenIntent(
        PendingIntent.getActivity(
          c, uuid.hashCode() xor 0x46,
          Intent(c, IncomingOrderActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .putExtra("order_uuid", uuid)
            .putExtra("push_id", pushId)
            .putExtra("test", demo)
            // Hand the copy along so the screen can show it straight away.
            .putExtra("title", title)
            .putExtra("body", body),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ),
        true,
      )
    }
    // FLAG_INSISTENT is set on the built notification, so `regroup` has to set it again after
    // rebuilding a card.
    val notification = b.build()
    // Keep ringing until the card is handled.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT
    // Order matters. The card is recorded as showing before `regroup` runs, so the count includes
    // it even if the system list has not caught up yet.
    notify(c, tag(uuid), RING_ID, notification)
    mark(tag(uuid), true)
    clearTopicCard(c, uuid)
    regroup(c)
  }

  /** Every ring card live in the shade, as the system lists them. */
  private fun cards(c: Context): List<StatusBarNotification> =
    try {
      (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .activeNotifications
        .filter { it.id == RING_ID && it.tag?.startsWith("ring:") == true }
    } catch (_: Throwable) {
      // If the system list cannot be read, `liveRings` falls back on the entries in `recent`
      // alone.
      emptyList()
    }

  /**
   * Records that a ring card was just posted or cancelled, so the next read does not
   * depend on the system's list having caught up.
   */
  private fun mark(tag: String, showing: Boolean) {
    // Repeated marks for one tag simply overwrite each other. The latest state and time win.
    recent[tag] = showing to System.currentTimeMillis()
  }

  /**
   * Tags of the rings showing now: the system's list, corrected by our own record of
   * changes from the last ten seconds (see [recent]). Older records are dropped.
   */
  private fun liveRings(c: Context): Set<String> {
    // Example: a card cancelled 2 s ago may still be listed by the system, but its false record
    // removes it. After 10 s the record is dropped and the system list is trusted again.
    val have = cards(c).mapNotNull { it.tag }.toMutableSet()
    val now = System.currentTimeMillis()
    val it = recent.iterator()
    while (it.hasNext()) {
      val (tag, at) = it.next()
      when {
        // Stale records are removed while iterating. ConcurrentHashMap's iterator allows this
        // during concurrent writes.
        now - at.second > 10_000 -> it.remove()
        at.first -> have.add(tag)
        else -> have.remove(tag)
      }
    }
    return have
  }

  /**
   * Cancels the "order-<uuid>" topic card for this order, so it does not sit in the
   * shade beside the ring.
   */
  private fun clearTopicCard(c: Context, uuid: String) {
    // The topic card uses tag "order-<uuid>" with id 0. Any failure is ignored because this step
    // is best effort.
    try {
      NotificationManagerCompat.from(c).cancel("order-$uuid", 0)
    } catch (_: Throwable) {
    }
  }

  /**
   * Brings every ring card and the summary in line with the live count: stacked when more than
   * ALONE_MAX are showing, each standing alone otherwise.
   */
  private fun regroup(c: Context) {
    val have = liveRings(c)
    // With four live rings they stack. With three, each card goes back to its own group and the
    // summary is cancelled.
    val group = have.size > ALONE_MAX

    // A card's group is fixed when it is posted, so moving it means reposting it,
    // quietly and without the full-screen intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Notification.Builder.recoverBuilder needs API 24. On older phones cards keep whatever
      // group they were posted with, and only the summary is updated.
      for (s in cards(c)) {
        // Skips cards the system still lists but our record says were just cancelled, so a handled
        // order is not reposted.
        if (!have.contains(s.tag)) continue
        val want = if (group) RING_GROUP else s.tag
        if (s.notification.group == want) continue
        try {
          // Rebuilding from the posted notification keeps its content and actions. Only-alert-once
          // means the repost does not sound again, and the full-screen intent is dropped.
          val n = Notification.Builder.recoverBuilder(c, s.notification)
            .setGroup(want)
            .setOnlyAlertOnce(true)
            .setFullScreenIntent(null, false)
            .build()
          n.flags = n.flags or Notification.FLAG_INSISTENT
          notify(c, s.tag, RING_ID, n)
        } catch (_: Throwable) {
        }
      }
    }

    // The same count used for the stack decision goes into the summary title, e.g. "5 orders
    // waiting".
    val n = have.size
    if (!group) {
      try {
        NotificationManagerCompat.from(c).cancel(SUMMARY_TAG, SUMMARY_ID)
      } catch (_: Throwable) {}
      return
    }

    // No accept action: one button cannot answer for several orders.
    val s = NotificationCompat.Builder(c, RING_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_orderly)
      .setColor(ACCENT)
      .setContentTitle("$n orders waiting")
      .setContentText("Tap to see them all.")
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setGroup(RING_GROUP)
      .setGroupSummary(true)
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .setOnlyAlertOnce(true)
      .setTimeoutAfter(TEN_MIN)
      .setContentIntent(Links.pending(c, Links.intent(c, "/orders"), SUMMARY_ID))
      .build()
    // GROUP_ALERT_CHILDREN leaves the alerting to the ring cards. Reposting the summary under the
    // same tag and id only updates it in place.
    notify(c, SUMMARY_TAG, SUMMARY_ID, s)
  }

  /**
   * The order has been dealt with: cancel its ring by (tag, RING_ID), which is
   * rebuilt from the uuid alone, and tell the rest of the app.
   */
  fun handled(c: Context, uuid: String) {
    // A blank uuid would build the tag "ring:", which matches no order card, so it is ignored.
    if (uuid.isBlank()) return
    try {
      // Cancel needs the same tag and id the card was posted with.
      NotificationManagerCompat.from(c).cancel(tag(uuid), RING_ID)
    } catch (_: Throwable) {}
    // The system's list may still show the card for a moment.
    mark(tag(uuid), false)
    clearTopicCard(c, uuid)
    regroup(c)
    // Runs after the cards are gone. The broadcast that follows lets open screens react to the
    // handled order.
    OrderNotifier.clearPush(c, uuid)
    // Explicit package, so the broadcast stays inside the app.
    try { c.sendBroadcast(Intent(ORDER_HANDLED).setPackage(c.packageName).putExtra("order_uuid", uuid)) } catch (_: Throwable) {}
  }

  /** Whether this phone is set to ring like a call for new orders. Off by default; on Android 14+ it also needs the full-screen intent permission. */
  fun ringLikeCall(c: Context): Boolean =
    BehaviourWork.prefs(c).getBoolean("ring_like_call", false) &&
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        c.getSystemService(NotificationManager::class.java).canUseFullScreenIntent())

  /**
   * Replaces the ring with an "Accepting…" card, with no timeout.
   */
  fun working(c: Context, uuid: String, title: String) {
    // `handled` cancels the ring and regroups first. A timeout of 0 makes `done` skip
    // setTimeoutAfter, so the "Accepting…" card stays until it is replaced or cleared.
    handled(c, uuid)
    done(c, uuid, title, "Accepting…", 0)
  }

  /**
   * A silent card saying what happened to an order, tagged "done:<uuid>".
   *
   * The waiting suffix is stripped from the title. With a positive timeoutMs the
   * card removes itself after that time. openTo defaults to the order, or to
   * /never-miss for the test ring, which has no order behind it.
   */
  fun done(
    c: Context,
    uuid: String,
    title: String,
    text: String,
    timeoutMs: Long = 60_000,
    openTo: Intent? = null,
  ) {
    // Same permission gate as `ring`. When posting is not allowed, nothing is shown.
    if (!OrderNotifier.canPost(c)) return
    ensureChannels(c)

    // An explicit openTo always wins. Otherwise the uuid "test", set by `ring` for test pushes,
    // opens /never-miss.
    val open = openTo ?: if (uuid == "test") Links.intent(c, "/never-miss") else Links.order(c, uuid)

    val n = NotificationCompat.Builder(c, TELL_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_orderly)
      .setColor(ACCENT)
      .setContentTitle(title.replace(WAITING, ""))
      .setContentText(text)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setSilent(true)
      .setAutoCancel(true)
      .setContentIntent(Links.pending(c, open, uuid.hashCode() xor 0x44))
    // Only a positive value sets a timeout. Zero or a negative value leaves the card until it is
    // tapped (auto-cancel) or cleared.
    if (timeoutMs > 0) n.setTimeoutAfter(timeoutMs)

    // Tag "done:<uuid>" with DONE_ID, which `clearDone` must match. A later outcome for the same
    // order replaces this card.
    notify(c, "done:$uuid", DONE_ID, n.build())
  }

  /** Removes the order's outcome card. */
  fun clearDone(c: Context, uuid: String) {
    try {
      NotificationManagerCompat.from(c).cancel("done:$uuid", DONE_ID)
    } catch (_: Throwable) {}
  }

  /**
   * An order update or a coach tip, sent as a push.
   *
   * Keyed by topic, falling back to the order uuid and then the push id, so a newer
   * note on the same topic replaces the older one.
   */
  fun note(c: Context, d: Map<String, String>) {
    if (!OrderNotifier.canPost(c)) return
    ensureChannels(c)

    // Coach pushes differ from order updates in channel, default title, fallback route, category,
    // lock-screen visibility and tag.
    val coach = d["type"] == "coach"
    val title = d["title"].orEmpty().ifBlank { if (coach) "Orderly" else "Order update" }
    val body = d["body"].orEmpty()
    val route = d["route"].orEmpty()
    // Falls back from topic to order uuid to push id. If all three are blank, every such note
    // shares the tag "tell:" or "coach:" and replaces the previous one.
    val topic = d["topic"].orEmpty().ifBlank {
      d["order_uuid"].orEmpty().ifBlank { d["push_id"].orEmpty() }
    }

    // Open the route the push names, with its query parameters, if it names one.
    val open = if (route.isNotBlank()) {
      val path = route.substringBefore('?')
      // Example: "/orders/abc?tab=items&x=a%20b" gives path "/orders/abc" and {tab=items, x="a
      // b"}. Parts without '=' are dropped, and a repeated key keeps its last value.
      val q = route.substringAfter('?', "").split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to Uri.decode(it.substringAfter('=')) }
      Links.intent(c, path, q)
    } else {
      Links.intent(c, if (coach) "/orderly" else "/orders")
    }

    // Tips are posted on the low-importance coach channel. Order updates use the
    // default-importance update channel.
    val n = NotificationCompat.Builder(c, if (coach) COACH_CHANNEL else TELL_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_orderly)
      .setColor(ACCENT)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(if (coach) NotificationCompat.CATEGORY_RECOMMENDATION else NotificationCompat.CATEGORY_STATUS)
      .setVisibility(if (coach) NotificationCompat.VISIBILITY_PRIVATE else NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(Links.pending(c, open, ("note:$topic").hashCode()))

    // Tips keep their own tag and id, apart from order updates.
    val key = if (coach) "coach:$topic" else "tell:$topic"
    // 4003 for tips and 4004 for order updates. `clearNote` depends on the 4004 pairing.
    val id = if (coach) 4003 else 4004
    notify(c, key, id, n.build())
  }

  /** Removes an order-update card by topic. Tip cards are not cleared here. */
  fun clearNote(c: Context, topic: String) {
    if (topic.isBlank()) return
    try {
      // Only the "tell:" tag is cancelled. A coach card on the same topic stays.
      NotificationManagerCompat.from(c).cancel("tell:$topic", 4004)
    } catch (_: Throwable) {}
  }

  /**
   * What this phone will actually do when an order lands: notification permission,
   * the ring channel's settings, Do Not Disturb, full-screen intents, battery
   * optimisation and the device.
   */
  fun status(c: Context): JSONObject {
    val o = JSONObject()
    val nm = NotificationManagerCompat.from(c)
    o.put("canPost", OrderNotifier.canPost(c))
    o.put("enabled", nm.areNotificationsEnabled())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creates the channels first, so the readings below describe the real ring channel rather
      // than a missing one.
      ensureChannels(c)
      val m = c.getSystemService(NotificationManager::class.java)
      val ch = m.getNotificationChannel(RING_CHANNEL)
      // -1 marks a missing channel, which ensureChannels should have prevented.
      o.put("ringImportance", ch?.importance ?: -1)
      o.put("ringSound", ch?.sound != null)
      o.put("ringLockScreen", ch?.lockscreenVisibility ?: Notification.VISIBILITY_PUBLIC)
      o.put("ringBypassDnd", ch?.canBypassDnd() ?: false)
      o.put("dndAccess", m.isNotificationPolicyAccessGranted)
      // INTERRUPTION_FILTER_ALL means Do Not Disturb is off. Priority, alarms-only and none all
      // compare higher, while the unknown value compares lower and counts as off.
      o.put("dndOn", m.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL)
      // Android 14+ needs the full-screen intent permission for the call-style ring.
      o.put("fullScreen", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) m.canUseFullScreenIntent() else true)
    } else {
      // Before API 26 there are no channel settings to read, so fixed values are reported.
      o.put("ringImportance", NotificationManagerCompat.IMPORTANCE_HIGH)
      o.put("ringSound", true)
      o.put("ringLockScreen", Notification.VISIBILITY_PUBLIC)
      o.put("ringBypassDnd", false)
      o.put("dndAccess", false)
      o.put("dndOn", false)
      o.put("fullScreen", true)
    }
    val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Inverted so that true means the system may restrict the app in the background.
    o.put("batteryOptimized", !pm.isIgnoringBatteryOptimizations(c.packageName))
    // The raw preference is reported, unlike `ringLikeCall`, which also requires the full-screen
    // permission.
    o.put("ringLikeCall", BehaviourWork.prefs(c).getBoolean("ring_like_call", false))
    // Lets the settings screen give maker-specific advice.
    o.put("manufacturer", Build.MANUFACTURER?.lowercase().orEmpty())
    o.put("model", Build.MODEL.orEmpty())
    o.put("sdk", Build.VERSION.SDK_INT)
    return o
  }

  /**
   * Posts a notification, ignoring a SecurityException when posting is not allowed.
   */
  private fun notify(c: Context, tag: String, id: Int, n: Notification) {
    // Only a SecurityException is swallowed, and the post is then silently skipped. Any other
    // exception reaches the caller.
    try { NotificationManagerCompat.from(c).notify(tag, id, n) } catch (_: SecurityException) {}
  }
}
