/*
 * Tests how Task merges successive JSON copies, how updateTask advances it, and TaskMgr's download
 * state, all against the app context inherited from AppHarness. task() passes each copy to one
 * Task through reInitFromServer in order, and sub() reads a subtask back from the merged JSON. The
 * Task tests call updateTask(app, "p", "A", n), whose last argument is added to todayopentime, and
 * check its return code and subtask states.
 */
package com.aldavan.finance.util.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.aldavan.finance.AppHarness;
import com.aldavan.finance.util.common.T;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Rules of Task's merge and progress, and of TaskMgr's download state. */
public class TaskRulesTest extends AppHarness {

    /**
     * Each copy after the first is merged onto the earlier result rather than parsed afresh.
     */
    private Task task(String... copies) {
        Task t = new Task();
        for (String c : copies) {
            t.reInitFromServer(app, c);
        }
        return t;
    }

    private static JSONObject sub(Task t, int i) throws Exception {
        return t.get().getJSONArray("subtasks").getJSONObject(i);
    }

    @Test
    public void mergeKeepsTheLargerStateAndOpenTimeAndParsesOpcontent() throws Exception {
        // The first copy is ahead on taskState (3 against 2), todayopentime (120 against 90) and
        // subtask state (2 against 0), and the merge keeps all three along with its startDate.
        // opcontent, written with @ for its quotes, comes from the later copy, since only that
        // copy has x.
        Task t = task("{taskState:3,todayopentime:120,subtasks:[{sid:a,sort:1,opcontent:'{@opentime@:3}',state:2,startDate:'2025-01-01 10:00:00'}]}",
                "{taskState:2,todayopentime:90,subtasks:[{sid:a,sort:1,opcontent:'{@opentime@:4,@x@:@y@}',state:0}]}");
        assertEquals(3, t.getTaskState());
        assertEquals(120, t.get().getLong("todayopentime"));
        assertEquals(2, sub(t, 0).getInt("state"));
        assertEquals("2025-01-01 10:00:00", sub(t, 0).getString("startDate"));
        assertEquals("y", sub(t, 0).getJSONObject("opcontent2").getString("x"));
        // A copy ahead on every value (5, 150, 3) does replace them, so the merge keeps the larger
        // value, not the first one seen.
        t.reInitFromServer(app, "{taskState:5,todayopentime:150,subtasks:[{sid:a,sort:1,opcontent:'{}',state:3}]}");
        assertEquals(5, t.getTaskState());
        assertEquals(150, t.get().getLong("todayopentime"));
        assertEquals(3, sub(t, 0).getInt("state"));
    }

    @Test
    public void refreshKeepsTheOpenTimeGatheredAndTakesSubtasksTheLocalCopyLacks() throws Exception {
        String one = "{tid:t9,taskState:3,subtasks:[{sid:a,sort:1,interval:0,opcontent:'{@opentime@:5}'}]}";
        Task t = task(one);
        assertEquals(Task.RET_NODO, t.updateTask(app, "p", "A", 3));
        // The local JSON carries the 3 already gathered into the rebuilt Task, and the server
        // copy, which has none, leaves them be. Three more make 6, which reaches a's 5.
        t = task(t.get().toString(), one);
        assertEquals(Task.RET_ALLSUBDONE_DO, t.updateTask(app, "p", "A", 3));
        // With b appended to the server copy, a stays SUBTASK_OP_DONE and b arrives at state -1.
        t.reInitFromServer(app, one.replace("}'}]", "}'},{sid:b,sort:2,interval:0,opcontent:'{}'}]"));
        assertEquals(Task.SUBTASK_OP_DONE, sub(t, 0).getInt("state"));
        assertEquals(-1, sub(t, 1).getInt("state"));
    }

    @Test
    public void updateTaskRunsOnlyWhileWatchedAndAddsTimeUntilEachSubtaskIsDone() throws Exception {
        Task t = task("{tid:t9,taskState:1,subtasks:[{sid:a,sort:1,interval:0,opcontent:'{@opentime@:5}'},"
                + "{sid:b,sort:2,interval:0,opcontent:'{@opentime@:8}'}]}");
        // Neither taskState 1 nor 4 adds time, as the final todayopentime of 9 from three counted
        // calls shows.
        assertEquals(Task.RET_NOSUBDONE_NODO, t.updateTask(app, "p", "A", 3));
        t.setTaskState(4);
        assertEquals(Task.RET_ALLSUBDONE_NODO, t.updateTask(app, "p", "A", 3));
        t.setTaskState(3);
        // The counted calls give 3, which leaves a (needs 5) open, then 6, which finishes a and
        // starts b, then 9, which passes b's 8, so b is measured against the running total.
        assertEquals(Task.RET_NODO, t.updateTask(app, "p", "A", 3));
        assertEquals(Task.RET_ONESUBDONE_DO, t.updateTask(app, "p", "A", 3));
        assertEquals(Task.SUBTASK_OP_DONE, sub(t, 0).getInt("state"));
        assertEquals(Task.SUBTASK_OP_START, sub(t, 1).getInt("state"));
        assertEquals(Task.RET_ALLSUBDONE_DO, t.updateTask(app, "p", "A", 3));
        assertEquals(Task.TASK_OP_DONE, t.getTaskState());
        assertEquals(9, t.get().getLong("todayopentime"));
    }

    @Test
    public void laterSubtaskStartsOnceThePreviousIntervalHasPassedSinceItStarted() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        // The start dates are none, one minute short of a day ago, and one minute past a day ago.
        // Only the last lets b start, so an interval of 1 spans a day from a's startDate.
        String[] starts = {"", f.format(new Date(now - day + 60000)), f.format(new Date(now - day - 60000))};
        boolean[] starting = {false, false, true};
        for (int i = 0; i < starts.length; i++) {
            Task t = task("{tid:t9,taskState:3,subtasks:[{sid:a,sort:1,interval:1,opcontent:'{}',state:2,startDate:''},"
                    + "{sid:b,sort:2,interval:0,opcontent:'{@opentime@:100}'}]}");
            sub(t, 0).put("startDate", starts[i]);
            t.updateTask(app, "p", "A", 1);
            assertEquals(starts[i], starting[i], sub(t, 1).getBoolean("nowcando"));
        }
    }

    @Test
    public void downStateAnswersAndAGoneApkIsDownloadedAgain() throws Exception {
        // The download state is "0" with no record. It becomes "1" once update records the
        // package, 100 and a path, and stays "1" after the package is installed. It is "2" once
        // taskState 5 arrives.
        TaskMgr mgr = TaskMgr.getInstance(app);
        String pkg = "com.aldavan.trial.notes";
        String detail = "{data:{tid:t1,targeturl:'http://app.example:8006/client/apk/notes.apk',subtasks:[{sid:a,sort:1,opcontent:'{}'}]}}";
        mgr.addOneTask(app, "t1", T.getNow(), detail);
        assertEquals("0", mgr.getDownState(app, "t1"));
        mgr.update("t1", null, pkg, null, null, 100, "/gone/t1notes.apk");
        assertEquals("1", mgr.getDownState(app, "t1"));
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(pi);
        assertEquals("1", mgr.getDownState(app, "t1"));
        mgr.addOneTask(app, "t1", T.getNow(), detail.replace("tid:t1", "tid:t1,taskState:5"));
        assertEquals("2", mgr.getDownState(app, "t1"));
        assertEquals("0", mgr.getDownState(app, "t2"));
        assertEquals(0, mgr.getProgressFromApk(app, "t2"));
        // With the package removed, StartOp fetches the APK again, so the install intent points
        // into a download folder, not at the recorded /gone/ path.
        mgr.onUpdateSqlTaskFromIds(new JSONObject("{tasks:[{tid:t1,taskState:5}]}"));
        shadowOf(app.getPackageManager()).deletePackage(pkg);
        mgr.StartOp(app, "t1");
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().getPath().endsWith("/download/t1notes.apk"));
    }
}
