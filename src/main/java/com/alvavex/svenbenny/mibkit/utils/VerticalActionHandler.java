/*
 * Static helpers that turn an action string into effects on views and players. handleMediaAction
 * resolves a toggle against the current state of the inline video or the shared player, or hands
 * playlist audio to the event bus and popup or fullscreen media to MediaActivity.
 * handlePopupAction flips a popup view's visibility, hides the other popups of its radio group,
 * and starts its autostart media through handleMediaAction. handleTriggerAction fires clickable
 * areas. Blocks are found through findBlock and allBlocks, which walk the active deck and tower
 * again on every call, and analytics go out as AnalyticsEvent posts on the default EventBus.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries out the actions that links, clickable areas and autostart rules ask of a vertical's
 * blocks: playing and pausing media, opening and closing popups, running triggers and block
 * actions after a jump.
 * <p>
 * Actions are "play", "pause", "stop" and "toggle" for media, "open"/"show", "close"/"hide" and
 * "toggle" for popups; a missing action toggles.
 */
public class VerticalActionHandler {
    public static final String LOG_TAG = "VerticalActionHandler";

    /**
     * Actions are compared with equalsIgnoreCase, so "PLAY" and "play" act alike.
     */
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_TOGGLE = "toggle";
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_SHOW = "show";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_HIDE = "hide";

    /** Analytics type of a video that was started. */
    public static final int VIDEO_STARTED = 1;
    /** Analytics type of a video that played to its end. */
    public static final int VIDEO_COMPLETED = 2;

    /**
     * Makes a new player for one sound effect, so several can play at once.
     */
    public interface SoundEffectPlayerCreator {
        /**
         * Called once for each autostart sound effect in a popup that opens, so each call has to
         * return a new player for the effects to overlap.
         */
        AlvavexMediaPlayer createPlayer();
    }

    /**
     * Runs a media action on one media block.
     *
     * @param activity   the host activity (starts the media activity for popup and fullscreen media)
     * @param rootView   the view that holds the block's inline video view
     * @param player     the player used for audio and sound effects
     * @param block      the media block
     * @param action     play, pause, stop or toggle (null toggles)
     * @param verticalId id of the vertical, for analytics
     * @param guid       the issue GUID, for analytics
     */
    public static void handleMediaAction(Activity activity, View rootView, AlvavexMediaPlayer player,
            MediaBlock block, String action, String verticalId, String guid) {
        // A null block is ignored. A null action becomes toggle, which each media type below
        // resolves to play or pause on its own.
        if (block == null) {
            return;
        }
        if (action == null) {
            action = ACTION_TOGGLE;
        }
        LogUtils.d(LOG_TAG, "media action " + action + " on " + block.getId() + " type " + block.getMediaType());

        switch (block.getMediaType()) {
            case MediaBlock.MEDIA_TYPE_INLINE: {
                if (rootView == null) {
                    return;
                }
                // The inline video is found by the block's view id under rootView; if there is no
                // view, or the view is not an AlvaVexVideoView, nothing is done.
                View view = rootView.findViewById(block.getViewId());
                if (!(view instanceof AlvaVexVideoView)) {
                    return;
                }
                AlvaVexVideoView video = (AlvaVexVideoView) view;
                if (ACTION_TOGGLE.equalsIgnoreCase(action)) {
                    // Resolving toggle here means the branches below only see play, pause or stop;
                    // for example, a video that is playing turns toggle into pause.
                    action = video.isPlaying() ? ACTION_PAUSE : ACTION_PLAY;
                }
                if (ACTION_PLAY.equalsIgnoreCase(action)) {
                    video.setVisibility(View.VISIBLE);
                    // Analytics are sent only when playback actually starts, so a second play on a
                    // running video sends nothing.
                    if (!video.isPlaying()) {
                        video.start();
                        sendVideoAnalytics(guid, verticalId, block.getId(), VIDEO_STARTED);
                    }
                } else if (ACTION_PAUSE.equalsIgnoreCase(action)) {
                    if (video.isPlaying()) {
                        video.pause();
                    }
                } else if (ACTION_STOP.equalsIgnoreCase(action)) {
                    if (video.isPlaying()) {
                        video.pause();
                    }
                    // Stop is a pause plus a rewind to the start; the view stays visible.
                    video.seekTo(0);
                }
                break;
            }
            case MediaBlock.MEDIA_TYPE_POPUP:
            case MediaBlock.MEDIA_TYPE_FULLSCREEN: {
                // These play in their own activity; only starting them means anything here.
                if (activity == null || ACTION_PAUSE.equalsIgnoreCase(action)
                        || ACTION_STOP.equalsIgnoreCase(action) || block.getUri() == null) {
                    return;
                }
                // Play, toggle and any unrecognised action string all reach this point and open
                // the media activity, since only pause and stop are filtered out.
                Intent intent = new Intent(activity, MediaActivity.class);
                intent.putExtras(MediaActivity.createBundle(block, guid, verticalId));
                try {
                    activity.startActivity(intent);
                    // The started event is sent only after startActivity returned without
                    // throwing.
                    sendVideoAnalytics(guid, verticalId, block.getId(), VIDEO_STARTED);
                } catch (ActivityNotFoundException e) {
                    LogUtils.e(LOG_TAG, "No media activity", e);
                }
                break;
            }
            case MediaBlock.MEDIA_TYPE_AUDIO:
            case MediaBlock.MEDIA_TYPE_SOUNDEFFECT: {
                // This branch runs before the player null check, so playlist audio works even
                // without a player.
                if (block.isAddToPlayList()) {
                    // Playlist audio is played by the issue's playlist player.
                    AudioPlaylistEvent event = new AudioPlaylistEvent();
                    event.mUri = block.getUri();
                    // Toggle is sent as a null action, leaving the decision to the playlist
                    // player; the loop flag follows the block's repeat setting.
                    event.mAction = ACTION_TOGGLE.equalsIgnoreCase(action) ? null : action;
                    event.mLoop = block.isRepeatMediaAtEnd();
                    EventBus.getDefault().post(event);
                    return;
                }
                if (player == null || block.getUri() == null) {
                    return;
                }
                // The shared player counts as playing this block only if it is initialized with
                // the same uri; otherwise pause and stop leave it alone, because it holds other
                // media.
                boolean samePlayerUri = player.isInitialized() && block.getUri().equals(player.getUri());
                if (ACTION_TOGGLE.equalsIgnoreCase(action)) {
                    // Example: if the player is playing this uri, toggle gives pause; if it is
                    // playing another uri, toggle gives play, and the branch below switches the
                    // player over.
                    action = samePlayerUri && player.isPlaying() ? ACTION_PAUSE : ACTION_PLAY;
                }
                if (ACTION_PLAY.equalsIgnoreCase(action)) {
                    if (samePlayerUri) {
                        if (block.isRestartOnToggle()) {
                            player.seekTo(0);
                        }
                        player.start();
                    } else {
                        // A different uri reinitializes the shared player with this block's uri,
                        // replacing whatever it held before.
                        player.initialize(block.getUri(), block.isRepeatMediaAtEnd(), true,
                                block.isRestartOnToggle());
                    }
                    // Audio analytics go out on every play, including a resume or restart of the
                    // same uri; unlike video analytics, no media id is added.
                    sendAudioAnalytics(activity, guid, verticalId);
                } else if (ACTION_PAUSE.equalsIgnoreCase(action)) {
                    if (samePlayerUri) {
                        player.pause();
                    }
                } else if (ACTION_STOP.equalsIgnoreCase(action)) {
                    if (samePlayerUri) {
                        player.stop();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * After a jump to a block, hands the jump's action (for example a slideshow slide) to each of
     * the block's items.
     */
    public static void handleJumpLinkAction(Block block, String action) {
        // A null or empty action is skipped; otherwise every item of the block receives the same
        // action string, and each item decides for itself whether it applies.
        if (block == null || action == null || action.length() == 0) {
            return;
        }
        for (AbstractBlockItem item : block.getBlockItemList()) {
            item.handleAction(action);
        }
    }

    /**
     * Opens, closes or toggles the popup of the block with the given id. Opening a popup closes
     * the other popups of its radio group, and starts its autostart media.
     */
    public static void handlePopupAction(FragmentManager fragmentManager, Activity activity,
            AlvavexMediaPlayer player, SoundEffectPlayerCreator soundEffectPlayerCreator, View rootView,
            Vertical vertical, String blockId, String action, String guid) {
        // Nothing happens without a root view, a vertical or a block id, or when the block has no
        // popup info, or when its popup view is not under rootView.
        if (rootView == null || vertical == null || blockId == null) {
            return;
        }
        Block block = findBlock(vertical, blockId);
        if (block == null || block.getPopupInfo() == null) {
            LogUtils.d(LOG_TAG, "No popup for block " + blockId);
            return;
        }
        // The popup view is looked up by RenderUtils.getValidHashIdFromString of the popup id, so
        // it is found only if it was given the id that this same call returns.
        View popupView = rootView.findViewById(RenderUtils.getValidHashIdFromString(block.getPopupId()));
        if (popupView == null) {
            return;
        }

        // Any action other than open, show, close or hide, including null, toggles from the
        // current visibility; INVISIBLE and GONE both count as hidden.
        boolean visible = popupView.getVisibility() == View.VISIBLE;
        boolean show;
        if (ACTION_OPEN.equalsIgnoreCase(action) || ACTION_SHOW.equalsIgnoreCase(action)) {
            show = true;
        } else if (ACTION_CLOSE.equalsIgnoreCase(action) || ACTION_HIDE.equalsIgnoreCase(action)) {
            show = false;
        } else {
            show = !visible;
        }

        if (show) {
            String radioGroup = block.getPopupInfo().getRadioGroup();
            // Radio group: before this popup shows, every other popup of the vertical with the
            // same group name is hidden and its inline video and audio are paused. A popup without
            // a group leaves the others alone.
            if (radioGroup != null) {
                for (Block other : allBlocks(vertical)) {
                    if (other != block && other.getPopupInfo() != null
                            && radioGroup.equals(other.getPopupInfo().getRadioGroup())) {
                        View otherView = rootView.findViewById(RenderUtils.getValidHashIdFromString(other.getPopupId()));
                        if (otherView != null) {
                            otherView.setVisibility(View.INVISIBLE);
                        }
                        pausePopupMedia(activity, rootView, player, other, vertical, guid);
                    }
                }
            }
            popupView.setVisibility(View.VISIBLE);
            // bringToFront puts the popup above the siblings that share its parent.
            popupView.bringToFront();
            for (AbstractBlockItem item : block.getBlockItemList()) {
                // Every autostart mode other than none is treated the same way here: the media is
                // played as soon as the popup opens.
                if (item instanceof MediaBlock && ((MediaBlock) item).getAutoStart() != MediaBlock.AUTOPLAY_NONE) {
                    MediaBlock media = (MediaBlock) item;
                    AlvavexMediaPlayer mediaPlayer = player;
                    // Sound effects get a new player from the creator when one is given, so they
                    // can overlap; other media, and sound effects without a creator, use the
                    // shared player.
                    if (media.getMediaType() == MediaBlock.MEDIA_TYPE_SOUNDEFFECT && soundEffectPlayerCreator != null) {
                        mediaPlayer = soundEffectPlayerCreator.createPlayer();
                    }
                    handleMediaAction(activity, rootView, mediaPlayer, media, ACTION_PLAY,
                            vertical.getVerticalId(), guid);
                } else if (item instanceof ClickableAreaBlock
                        && ((ClickableAreaBlock) item).getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible
                        && activity != null) {
                    ((ClickableAreaBlock) item).trigger(activity);
                }
            }
        } else {
            // Hiding also pauses this popup's inline video and audio, through pausePopupMedia.
            popupView.setVisibility(View.INVISIBLE);
            pausePopupMedia(activity, rootView, player, block, vertical, guid);
        }
    }

    private static void pausePopupMedia(Activity activity, View rootView, AlvavexMediaPlayer player, Block block,
            Vertical vertical, String guid) {
        for (AbstractBlockItem item : block.getBlockItemList()) {
            if (item instanceof MediaBlock) {
                MediaBlock media = (MediaBlock) item;
                // Popup and fullscreen media would ignore a pause in handleMediaAction anyway, and
                // sound effects are not touched here.
                if (media.getMediaType() == MediaBlock.MEDIA_TYPE_INLINE
                        || media.getMediaType() == MediaBlock.MEDIA_TYPE_AUDIO) {
                    handleMediaAction(activity, rootView, player, media, ACTION_PAUSE, vertical.getVerticalId(), guid);
                }
            }
        }
    }

    /**
     * Fires the clickable areas with the given id (or those of the block with that id).
     */
    public static void handleTriggerAction(Activity activity, Vertical vertical, String id) {
        if (activity == null || vertical == null || id == null) {
            return;
        }
        for (Block block : allBlocks(vertical)) {
            // An id that matches a block fires all of its clickable areas, while an id that
            // matches an area fires only that area. Every block is searched, so repeated ids fire
            // several areas.
            boolean blockMatches = id.equals(block.getId());
            for (AbstractBlockItem item : block.getBlockItemList()) {
                if (item instanceof ClickableAreaBlock) {
                    ClickableAreaBlock area = (ClickableAreaBlock) item;
                    if (blockMatches || id.equals(area.getId())) {
                        area.trigger(activity);
                    }
                }
            }
        }
    }

    /**
     * Posts an analytics event for a video of an issue's vertical.
     *
     * @param type VIDEO_STARTED or VIDEO_COMPLETED
     */
    public static void sendVideoAnalytics(String issueGuid, String verticalId, String mediaId, int type) {
        AnalyticsEvent event = new AnalyticsEvent();
        // Any type other than VIDEO_COMPLETED is reported as started.
        event.mEventDescription = type == VIDEO_COMPLETED ? "Video Completed" : "Video Started";
        // Null ids are left out of the parameters rather than sent as null values.
        if (issueGuid != null) {
            event.mParameters.put("issue", issueGuid);
        }
        if (verticalId != null) {
            event.mParameters.put("article", verticalId);
        }
        if (mediaId != null) {
            event.mParameters.put("media", mediaId);
        }
        EventBus.getDefault().post(event);
    }

    private static void sendAudioAnalytics(Activity activity, String issueGuid, String verticalId) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = AlvaVexAnalyticsEvents.PLAY_AUDIO_MEDIA;
        if (issueGuid != null) {
            event.mParameters.put("issue", issueGuid);
        }
        if (verticalId != null) {
            event.mParameters.put("article", verticalId);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * The block with the given id: from the vertical's click references first, then from its deck
     * and tower.
     */
    public static Block findBlock(Vertical vertical, String blockId) {
        // A vertical without a click reference map falls back to the scan of the active deck and
        // tower below.
        if (vertical.getClickReferenceHashMap() != null) {
            Block block = vertical.getClickReferenceHashMap().get(blockId);
            if (block != null) {
                // The map's copy may be a parcelled twin; prefer the live block with the same id.
                for (Block live : allBlocks(vertical)) {
                    if (blockId.equals(live.getId())) {
                        return live;
                    }
                }
                // Reached only when no block in the active deck or tower has that id.
                return block;
            }
        }
        // When ids repeat, the first match in deck order, then tower order, wins.
        for (Block block : allBlocks(vertical)) {
            if (blockId.equals(block.getId())) {
                return block;
            }
        }
        return null;
    }

    /**
     * Every block of the vertical's active deck and tower.
     */
    public static List<Block> allBlocks(Vertical vertical) {
        // Builds a new list on every call, so callers may change it; slide blocks come first in
        // deck order, then the tower's blocks.
        List<Block> blocks = new ArrayList<Block>();
        // A vertical with neither an active deck nor an active tower gives an empty list.
        if (vertical.getActiveDeck() != null) {
            for (Slide slide : vertical.getActiveDeck().getSlideList()) {
                blocks.addAll(slide.getBlockList());
            }
        }
        if (vertical.getActiveTower() != null) {
            blocks.addAll(vertical.getActiveTower().getBlockList());
        }
        return blocks;
    }
}
