/*
 * Exercises the leaderboard and score calls against one TestGame server whose fixture holds three
 * boards. Ranks are computed over the whole board: on laps, cid's 70 is rank 1, bob's 50 is rank 2
 * and ann's 30 is rank 3. Ranks keep those values in paged and friends-only results. Tests that
 * submit or delete scores change the shared server data for later tests in this class.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Answer;
import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.TestGame;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 27-32 of jobs.md: leaderboards and scores, signed in as ann (bob is her friend, cid is not). */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private static TestGame game;
    /**
     * Refreshed on every signedIn call so that getScore can be asked for ann's own score.
     */
    private static User ann;

    private static void signedIn() throws Exception {
        if (game == null) {
            // Ann (7) befriends only bob (8), the time board is reversed so that lower values rank
            // higher, and coins holds scores for ann and bob.
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'friends': ['8']},"
                    + " {'id': '8', 'nickname': 'bob'}, {'id': '9', 'nickname': 'cid'}], 'leaderboards': ["
                    + " {'id': 'laps', 'title': 'Laps', 'unit': 'laps', 'scores': [{'userId': '8', 'value': 50},"
                    + "  {'userId': '9', 'value': 70}, {'userId': '7', 'value': 30}]},"
                    + " {'id': 'time', 'title': 'Time', 'reverse': true, 'scores': [{'userId': '8', 'value': 40}]},"
                    + " {'id': 'coins', 'title': 'Coins', 'scores': [{'userId': '7', 'value': 20}, {'userId': '8', 'value': 10}]}]");
        }
        ann = game.signIn("ann", "pw");
    }

    private static GameLeaderboard board(String id) throws Exception {
        final Answer board = new Answer();
        // getLeaderboard answers with the board in slot 2, which later score calls take as their
        // first argument.
        Leaderboard.getLeaderboard(id, board::set);
        return (GameLeaderboard) board.ok()[2];
    }

    /** userId:value:rank of each score. */
    private static List<String> scores(Object scores) throws Exception {
        final List<String> out = new ArrayList<String>();
        for (Object score : (List<?>) scores) {
            final Score s = (Score) score;
            // The value is cast to int so that 50.0 prints as 50 in the userId:value:rank strings.
            out.add(s.getUserId() + ":" + (int) s.getValue() + ":" + s.getRank());
        }
        return out;
    }

    private static List<String> ids(Object boards) throws Exception {
        final List<String> out = new ArrayList<String>();
        for (Object board : (List<?>) boards) {
            out.add(((GameLeaderboard) board).getId());
        }
        return out;
    }

    @Test
    public void leaderboardsOneSomeAndAll() throws Exception {
        signedIn();
        final GameLeaderboard time = board("time");
        assertEquals("Time", time.getTitle());
        assertEquals(true, time.isReverse());
        final Answer some = new Answer();
        final Answer all = new Answer();
        final Answer none = new Answer();
        Leaderboard.getLeaderboards(Arrays.asList("laps", "coins"), some::set);
        Leaderboard.getAllLeaderboards(all::set);
        // An empty id list fails with COMMON_APIMETHOD_INVALID_ARGUMENT instead of returning an
        // empty page.
        Leaderboard.getLeaderboards(Collections.<String>emptyList(), none::set);
        assertEquals(Arrays.asList("laps", "coins"), ids(some.ok()[2]));
        // All boards come back in fixture order.
        assertEquals(Arrays.asList("laps", "time", "coins"), ids(all.ok()[2]));
        none.failed(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
    }

    @Test
    public void topScoresPageFromStartIndex() throws Exception {
        signedIn();
        final Answer page = new Answer();
        // The count is 2 and the start index is 1, so cid at rank 1 is skipped and bob (2) and ann
        // (3) follow.
        Leaderboard.getScores(board("laps"), 2, 1, page::set);
        assertEquals(Arrays.asList("8:50:2", "7:30:3"), scores(page.ok()[2]));
    }

    @Test
    public void friendsScoresLeaveOthersOut() throws Exception {
        signedIn();
        final Answer page = new Answer();
        // Cid is not ann's friend and is left out, but bob and ann keep their board-wide ranks 2
        // and 3. Ann herself is included.
        Leaderboard.getFriendsScores(board("laps"), 10, 0, page::set);
        assertEquals(Arrays.asList("8:50:2", "7:30:3"), scores(page.ok()[2]));
    }

    @Test
    public void oneUsersScore() throws Exception {
        signedIn();
        final Answer mine = new Answer();
        Leaderboard.getScore(board("laps"), ann, mine::set);
        // The single score is wrapped in a list so the same formatting helper can be reused.
        assertEquals(Arrays.asList("7:30:3"), scores(Arrays.asList(mine.ok()[2])));
    }

    @Test
    public void submittedScoreIsRankedAndReadBack() throws Exception {
        signedIn();
        final GameLeaderboard time = board("time");
        final Answer submitted = new Answer();
        // Time is reversed, so ann's 35 beats bob's 40: the submitted score comes back ranked 1,
        // and bob moves to rank 2.
        Leaderboard.updateCurrentUserScore(time, 35, submitted::set);
        assertEquals(Arrays.asList("7:35:1"), scores(Arrays.asList(submitted.ok()[2])));
        final Answer page = new Answer();
        Leaderboard.getScores(time, 10, 0, page::set);
        assertEquals(Arrays.asList("7:35:1", "8:40:2"), scores(page.ok()[2]));
    }

    @Test
    public void deletedScoreIsGone() throws Exception {
        signedIn();
        final GameLeaderboard coins = board("coins");
        final Answer deleted = new Answer();
        Leaderboard.deleteCurrentUserScore(coins, deleted::set);
        deleted.ok();
        final Answer mine = new Answer();
        final Answer page = new Answer();
        Leaderboard.getScore(coins, ann, mine::set);
        Leaderboard.getScores(coins, 10, 0, page::set);
        // Reading a deleted score is an error answer with code 404, not an empty success.
        assertEquals(SimpleAPIStatus.error, mine.get()[0]);
        assertEquals(404, ((Error) mine.get()[1]).getCode());
        // With ann's 20 gone, bob's 10 moves up to rank 1.
        assertEquals(Arrays.asList("8:10:1"), scores(page.ok()[2]));
    }
}
