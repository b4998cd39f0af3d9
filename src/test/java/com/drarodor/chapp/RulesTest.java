/*
 * Pins down small rules with plain JUnit checks run under Robolectric, and each test stands alone.
 * The rules are mm:ss conversion of milliseconds, the order comparators give messages and chat
 * lists, that two rescales of one image produce different files, how the category string arrays
 * line up with category ids, and when Utils.isBetterLocation prefers a new fix. The helpers
 * message and fix build minimal objects that carry only the fields the checks read.
 */
package com.drarodor.chapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import com.drarodor.chapp.Utils.ImageUtils;
import com.drarodor.chapp.Utils.Utils;
import com.drarodor.chapp.retrofit.chapp.models.GroupChatItem;
import com.drarodor.chapp.retrofit.chapp.models.PrivateChatItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on: mm:ss times, message and chat order, image files, category indices, better fixes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void minutesAndSecondsConvertBothWays() {
        // Zero maps to "00:00". 65999 ms is 65.999 s and must read "01:05", so the partial second
        // is cut, not rounded.
        assertEquals("00:00", Utils.getStringFromMilis(0));
        assertEquals("01:05", Utils.getStringFromMilis(65999));
        // Minutes do not wrap into hours: 75 minutes gives "75:00".
        assertEquals("75:00", Utils.getStringFromMilis(75 * 60000));
        // The round trip is checked only on whole seconds; every value listed is a multiple of
        // 1000, up to 4500000 ms, which is 75:00.
        for (long milis : new long[]{0, 1000, 59000, 60000, 3599000, 4500000}) {
            assertEquals(milis, Utils.getMilisFromMinAndSecs(Utils.getStringFromMilis(milis)));
        }
        // "00:59" is 59000 ms; one more second gives 60000, which must carry into the minutes as
        // "01:00".
        assertEquals("01:00", Utils.getStringFromMilis(Utils.getMilisFromMinAndSecs("00:59") + 1000));
    }

    /**
     * Sets only the timestamp. The result is also used as a GroupMessage and as a chat item's last
     * message, so PrivateMessage2 must be assignable to both.
     */
    private static PrivateMessage2 message(long timestamp) {
        PrivateMessage2 message = new PrivateMessage2();
        message.setTimestamp(timestamp);
        return message;
    }

    @Test
    public void messagesOldestFirstAndChatsNewestFirst() {
        List<GroupMessage> messages = new ArrayList<>(Arrays.<GroupMessage>asList(message(300), message(100), message(200)));
        // TimeStampComparator sorts ascending: 300, 100, 200 becomes 100, 200, 300.
        Collections.sort(messages, new GroupMessage.TimeStampComparator());
        assertEquals(100L, (long) messages.get(0).getTimestamp());
        assertEquals(300L, (long) messages.get(2).getTimestamp());

        // A chat with no last message must sort after chats that have one, and the rest go newest
        // first, so 500 comes before 100.
        PrivateChatItem silent = new PrivateChatItem(null, null);
        PrivateChatItem old = new PrivateChatItem(null, message(100));
        PrivateChatItem recent = new PrivateChatItem(null, message(500));
        List<PrivateChatItem> chats = new ArrayList<>(Arrays.asList(silent, old, recent));
        Collections.sort(chats, new PrivateChatItem.PrivateChatItemComparator());
        assertEquals(Arrays.asList(recent, old, silent), chats);

        // Group chat items follow the same rule: the one with a message comes before the one
        // without.
        GroupChatItem quiet = new GroupChatItem(new Group(), null);
        GroupChatItem busy = new GroupChatItem(new Group(), message(900));
        List<GroupChatItem> groups = new ArrayList<>(Arrays.asList(quiet, busy));
        Collections.sort(groups, new GroupChatItem.GroupChatItemComparator());
        assertEquals(busy, groups.get(0));

        // Two items that both lack a message must compare as equal rather than fail.
        assertEquals(0, new PrivateChatItem.PrivateChatItemComparator().compare(silent, new PrivateChatItem(null, null)));
        assertEquals(0, new GroupChatItem.GroupChatItemComparator().compare(quiet, new GroupChatItem(new Group(), null)));
        GroupLastMessage none = new GroupLastMessage(null, null);
        GroupLastMessage some = new GroupLastMessage(message(5), null);
        // A GroupLastMessage without a message compares greater, so it sorts later; LastMessage
        // below returns -1 for the same case, so the two comparators put empty entries at opposite
        // ends.
        assertEquals(1, new GroupLastMessage.TimeStampComparator().compare(none, some));
        LastMessage unsent = new LastMessage();
        LastMessage sent = new LastMessage();
        sent.setMessage(message(5));
        assertEquals(-1, new LastMessage.TimeStampComparator().compare(unsent, sent));
    }

    @Test
    public void imagesRescaledInOneSecondGetFilesOfTheirOwn() throws Exception {
        // A 600x300 JPEG written to the app cache directory serves as the input image.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Two rescales of the same source run back to back; File.equals compares paths, so the
        // second result must be a different file and cannot overwrite the first.
        File first = ImageUtils.rescaleIfImage(RuntimeEnvironment.getApplication(), photo, false).blockingFirst();
        File second = ImageUtils.rescaleIfImage(RuntimeEnvironment.getApplication(), photo, false).blockingFirst();
        assertNotEquals(first, second);
    }

    @Test
    public void categoryIdIsOneLessThanItsPlaceInTheFilterList() {
        // R.array.category has one more entry than create_group_categories, at the front, so
        // category id n sits at index n+1 there and at index n in the other array, which
        // getCategoryName must return.
        String[] withAll = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.category);
        String[] categories = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.create_group_categories);
        assertEquals(categories.length + 1, withAll.length);
        for (int id = 0; id < categories.length; id++) {
            assertEquals(withAll[id + 1], categories[id]);
            assertEquals(categories[id], Utils.getCategoryName(id, RuntimeEnvironment.getApplication()));
        }
    }

    /**
     * Builds a Location holding only provider, time and accuracy, the inputs the comparisons below
     * vary.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationByAgeThenAccuracy() {
        Location best = fix("gps", 1_000_000, 20);
        // Any fix beats having no fix at all.
        assertTrue(Utils.isBetterLocation(best, null));
        // A fix 121 s newer wins even with 500 m accuracy and another provider.
        assertTrue(Utils.isBetterLocation(fix("network", 1_000_000 + 121_000, 500), best));
        // A fix 121 s older loses even with 5 m accuracy.
        assertFalse(Utils.isBetterLocation(fix("gps", 1_000_000 - 121_000, 5), best));
        // Within that window, a more accurate fix (10 against 20) wins even when it is older and
        // from another provider.
        assertTrue(Utils.isBetterLocation(fix("network", 1_000_000 - 60_000, 10), best));
        // A newer fix that is 80 worse (100 against 20) wins from the same provider, but the
        // network fix on the next line does not.
        assertTrue(Utils.isBetterLocation(fix("gps", 1_000_000 + 60_000, 100), best));
        assertFalse(Utils.isBetterLocation(fix("network", 1_000_000 + 60_000, 100), best));
        // A newer fix that is 380 worse loses even from the same provider.
        assertFalse(Utils.isBetterLocation(fix("gps", 1_000_000 + 60_000, 400), best));
    }
}
