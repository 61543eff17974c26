/*
 * Exercises APIHelper's list-filling calls against a bare Activity, a hand-made ListView and
 * ProgressBar, and one shared list of ResultProfile rows bound to a single adapter. Each call is
 * expected to fill the shared list and hide the progress bar when its answer arrives. awaitAnswer
 * waits for that and shows the bar again, so the next call can be awaited the same way. Tests
 * cover latest profiles with paging and row clicks, search by fields and by part of a username,
 * and favourites together with the notification they cause.
 */
package com.lanvelor.muslimdatingsite;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTestBase {
    Activity activity;
    ListView listView;
    ProgressBar progressBar;
    /**
     * The list APIHelper writes into; the adapter wraps this same instance, so rows added here
     * appear in listView.
     */
    List<ResultProfile> profiles = new ArrayList<>();
    ResultProfileAdapter adapter;

    @Before
    public void setUp() {
        // A plain Activity serves only as context; no app layout is loaded, which is why the list
        // and progress views are built by hand.
        activity = Robolectric.setupActivity(Activity.class);
        listView = new ListView(activity);
        progressBar = new ProgressBar(activity);
        adapter = new ResultProfileAdapter(activity, profiles);
        listView.setAdapter(adapter);
    }

    /**
     * Depends on each APIHelper call setting the bar to GONE when it is done; setting it back to
     * VISIBLE lets the next await tell a new answer from the old state.
     */
    void awaitAnswer() throws Exception {
        await(() -> progressBar.getVisibility() == View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (ResultProfile profile : profiles)
            names.add(profile.Username);
        return names;
    }

    /**
     * Signs up a fresh user, then sets gender, place and a bio, and returns the username for later
     * matching.
     */
    static String updatedUser(String prefix, String gender, String place) throws Exception {
        String name = newName(prefix);
        String token = signUp(name);
        HashMap<String, String> map = new HashMap<>();
        map.put("gender", gender);
        map.put("place", place);
        map.put("bio", "bio of " + name);
        updateProfile(token, map);
        return name;
    }

    @Test
    public void latestProfilesShowMoreAndOpenOnClick() throws Exception {
        List<String> created = new ArrayList<>();
        // Eleven users, one more than the ten rows the first call must return, so the oldest of
        // them only shows on the next page.
        for (int i = 0; i < 11; i++) {
            created.add(newName("latest"));
            signUp(created.get(i));
        }
        // Called without a show-more button; the list must then hold ten rows with the newest
        // sign-up first.
        APIHelper.latestProfiles(activity, progressBar, listView, adapter, profiles, null);
        awaitAnswer();
        assertEquals(10, profiles.size());
        assertEquals(created.get(10), profiles.get(0).Username);

        Button showMoreButton = new Button(activity);
        // With a button, the next page is appended: the oldest of the eleven lands at index 10,
        // and the button must stay visible.
        APIHelper.latestProfiles(activity, progressBar, listView, adapter, profiles, showMoreButton);
        awaitAnswer();
        assertEquals(created.get(0), profiles.get(10).Username);
        assertEquals(View.VISIBLE, showMoreButton.getVisibility());

        // Builds row 10 straight from the adapter with no recycled view, then clicks that
        // position, which must start ShowProfileActivity with that user's name.
        View row = adapter.getView(10, null, listView);
        assertEquals(created.get(0), ((TextView) row.findViewById(R.id.textViewUsername)).getText().toString());
        listView.performItemClick(row, 10, 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(created.get(0), intent.getStringExtra("username"));
    }

    @Test
    public void searchByFiltersAndByUsernamePart() throws Exception {
        // Both users share place 16, so only gender separates them in the filtered search.
        String man = updatedUser("man", "m", "16");
        String woman = updatedUser("woman", "f", "16");
        HashMap<String, String> map = new HashMap<>();
        map.put("gender", "f");
        map.put("place", "16");
        APIHelper.profileSearch(activity, progressBar, map, listView, adapter, profiles, null);
        awaitAnswer();
        assertTrue(names().contains(woman));
        assertFalse(names().contains(man));
        // Search rows give the place by name: code 16 must come back as Bursa.
        assertEquals("Bursa", profiles.get(names().indexOf(woman)).Place);

        // Cleared so that row 0 can only come from the username search below.
        profiles.clear();
        // Searches with characters 1 to 7 of man's name in upper case, so the match must ignore
        // case and accept any part of a name.
        APIHelper.searchProfileWithUsername(activity, man.substring(1, 8).toUpperCase(), profiles, adapter, progressBar);
        awaitAnswer();
        assertEquals(man, profiles.get(0).Username);
        assertFalse(names().contains(woman));
    }

    @Test
    public void favouriteShowsInBothListsAndNotifies() throws Exception {
        String liked = newName("liked");
        String likedToken = signUp(liked);
        String fan = newName("fan");
        String fanToken = signUp(fan);
        Button deleteButton = new Button(activity);
        // Starts hidden, so the await below sees addToFavorites reveal it once the add succeeds.
        deleteButton.setVisibility(View.GONE);
        APIHelper.addToFavorites(activity, fanToken, liked, new Button(activity), deleteButton);
        await(() -> deleteButton.getVisibility() == View.VISIBLE);

        APIHelper.favoriteList(activity, fanToken, progressBar, listView, adapter, profiles);
        awaitAnswer();
        // Index 0 is enough because both users are new, so each list holds exactly the one name
        // this test added.
        assertEquals(liked, names().get(0));
        profiles.clear();
        APIHelper.peopleFavoritedMeList(activity, likedToken, progressBar, listView, adapter, profiles);
        awaitAnswer();
        assertEquals(fan, names().get(0));

        // Adding the favourite must leave liked with exactly one notification, whose ClickValue is
        // the fan and whose rendered text names the fan.
        List<Notification> notifications = new ArrayList<>();
        NotificationAdapter notificationAdapter = new NotificationAdapter(activity, notifications);
        APIHelper.notificationList(activity, likedToken, notifications, notificationAdapter, progressBar);
        awaitAnswer();
        assertEquals(1, notifications.size());
        assertEquals(fan, notifications.get(0).ClickValue);
        View row = notificationAdapter.getView(0, null, listView);
        assertTrue(((TextView) row.findViewById(R.id.textViewText)).getText().toString().contains(fan));
    }
}
