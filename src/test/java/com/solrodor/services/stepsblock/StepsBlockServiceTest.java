/*
 * Checks the day keys LocalDate and StepSums, and StepsBlockService's step totals, against blocks
 * written straight into the local database through ModelManager's DAO. Each test first resets the
 * app's singletons and builds a new service, so blocks from earlier tests are not seen. Block
 * start times are given as minutes past the stored midnights of today and yesterday.
 */
package com.solrodor.services.stepsblock;

import com.solrodor.TestSupport;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StepsBlockServiceTest {
    private StepsBlockService service;
    /**
     * Both midnights are taken when the test instance is built.
     */
    private final Date todayStart = DateHelpers.startOfDay(new Date(), 0);
    private final Date yesterdayStart = DateHelpers.startOfDay(DateHelpers.yesterday(new Date()), 0);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        service = new StepsBlockService(RuntimeEnvironment.getApplication());
    }

    /**
     * Start is midnight plus minutes; 600 on yesterdayStart gives 10:00 yesterday. The id decides
     * whether the block counts as synced in countSteps(true).
     */
    private void store(Date start, int minutes, int count, int duration, int id) throws Exception {
        StepsBlock block = new StepsBlock();
        block.setStart(new Date(start.getTime() + minutes * 60000L));
        block.setCount(count);
        block.setDuration(duration);
        block.setId(id);
        ModelManager.getInstance(RuntimeEnvironment.getApplication()).getModel().getStepsBlockDao().create(block);
    }

    @Test
    public void dayRules() {
        LocalDate today = LocalDate.getToday();
        assertEquals(today, new LocalDate(today.toString()));
        assertEquals(today.before(1), new LocalDate(DateHelpers.yesterday(new Date())));

        // Seven placeholder keys run from six days ago through today.
        StepSums week = StepSums.last7DaysPlaceholders();
        assertEquals(7, week.size());
        assertEquals(today.before(6), week.firstKey());
        assertEquals(today, week.lastKey());

        StepSums sums = new StepSums();
        sums.put(today.before(3), 40);
        // normalize fills in the missing days: one entry three days ago becomes four keys through
        // today, with the new days set to zero.
        sums.normalize();
        assertEquals(Arrays.asList(today.before(3), today.before(2), today.before(1), today), sums.getKeyList());
        assertEquals(Arrays.asList(40, 0, 0, 0), Arrays.asList(sums.values().toArray()));
        assertEquals(today, sums.getDateAtIndex(3));
    }

    @Test
    public void sumsByDayAndCountsUpToATime() throws Exception {
        // Yesterday holds 100 + 50 = 150. Today's blocks sum to 20 - 10 + 500 + 30 = 540, so the
        // per-day sum keeps the negative count and the block with duration and id of -1.
        store(yesterdayStart, 600, 100, 300, 0);
        store(yesterdayStart, 1380, 50, 300, 0);
        store(todayStart, 5, 20, 300, 0);
        store(todayStart, 6, -10, 300, 0);
        store(todayStart, 7, 500, -1, -1);
        store(todayStart, 30, 30, 300, 0);

        StepSums sums = service.getStepSumsByDay();
        assertEquals(Integer.valueOf(150), sums.get(LocalDate.getToday().before(1)));
        assertEquals(Integer.valueOf(540), sums.get(LocalDate.getToday()));

        Date eightPastMidnight = new Date(todayStart.getTime() + 8 * 60000L);
        // Up to 00:08 only the 00:05, 00:06 and 00:07 blocks qualify. The asserts require the
        // 500-step block to be left out both times, while the flag decides whether the -10 block
        // counts: false gives 20 - 10 = 10, true gives 20.
        assertEquals(10, service.countStepsForDayUpTo(eightPastMidnight, false));
        assertEquals(20, service.countStepsForDayUpTo(eightPastMidnight, true));
        // Through the end of yesterday, both of yesterday's blocks count and none of today's do.
        assertEquals(150, service.countStepsForDayUpTo(DateHelpers.endOfDay(yesterdayStart), true));
    }

    @Test
    public void syncedCountLeavesOutOnlyBlocksNotUploaded() throws Exception {
        // With nothing stored the count is zero, not null.
        assertEquals(Long.valueOf(0), service.countSteps(true));
        store(todayStart, 5, 5, 300, 0);
        store(todayStart, 10, 10, 300, 7);
        service.addLocalStepboost(100);
        // 5 + 10 + 100 boost = 115; the synced count drops only the block stored with id 0, giving
        // 110.
        assertEquals(Long.valueOf(115), service.countSteps(false));
        assertEquals(Long.valueOf(110), service.countSteps(true));
    }
}
