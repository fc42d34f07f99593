/*
 * Keeps one task, with its subtasks, as a JSON object and tracks progress as the app is used.
 * reInitFromServer merges newly fetched JSON with the stored object, keeping the higher task and
 * subtask states, the stored start times, page progress and the larger open time. updateTask is
 * then called repeatedly with the current activity and an elapsed interval. It adds the time,
 * starts subtasks whose turn has come, counts time on required pages, marks subtasks done and
 * reports them through NetData, and finally marks the whole task done. startTask moves the task
 * into the started state and reports that.
 */
package com.aldavan.finance.util.task;

import android.content.Context;
import android.os.Build;

import com.aldavan.finance.util.common.LOG;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task 
{
	public static final String PKG = "pkg";
	/**
	 * Return codes of updateTask: positive values mean a subtask (2) or the whole task (1) was
	 * finished by that call, negative ones that nothing was finished.
	 */
	public static final int RET_ALLSUBDONE_DO = 1;
	public static final int RET_ALLSUBDONE_NODO = -1;
	public static final int RET_NOSUBDONE_NODO = -2;
	public static final int RET_NODO = -3;

	public static final int RET_ONESUBDONE_DO = 2;
	/**
	 * Subtask states are compared by size: 1 and above count as finished, START is 0 and a missing
	 * state is treated as NONE (-1).
	 */
	public static final int SUBTASK_OP_DONE = 2;
	public static final int SUBTASK_OP_NONE = -1;
	public static final int SUBTASK_OP_NOTDONE = 3;
	public static final int SUBTASK_OP_NOTWATCH = 1;
	public static final int SUBTASK_OP_START = 0;

	public static final String TARGETURL = "targeturl";
	public static final int TASK_DONWSTART = -1;
	public static final int TASK_DOWNOK = 0;
	public static final int TASK_HASTART = 1;
	public static final int TASK_INSTALL = 1;
	public static final int TASK_NOSTART = 0;
	// 任务处理状态

	public static final int TASK_OP_ALL = 7;
	/**
	 * Task states are also compared by size: updateTask proceeds only at OPEN (2) or START (3),
	 * and a missing state reads as -2.
	 */
	public static final int TASK_OP_DONE = 5;
	public static final int TASK_OP_NOTWATCH = 4;
	public static final int TASK_OP_OPEN = 2;
	public static final int TASK_OP_START = 3;
	public static final int TASK_SHOW = -2;

	public static final int TASK_TYPE_ALL = 0;
	public static final int TASK_TYPE_NEWTASK = 2;
	public static final int TASK_TYPE_RECOMMAND = 1;
	public static final String TASKSTATE = "taskState";

	public static final String TID = "tid";
	private final String TAG = "TaskBean";

	private final String TODAYSTARTTIME = "todayStartTime";

	private final String TODAYENDTIME = "todayEndTime";
	private final String TODAYOPENTIME = "todayopentime";

	private final String TITLE = "title";

	private final String SUBTASKS = "subtasks";

	private final String SUBTASK_SID = "sid";

	private final String SUBTASK_SORT = "sort";

	private final String SUBTASK_STATE = "state";

	private final String SUBTASK_NOWCANDO = "nowcando";

	private final String SUBTASK_STARTDATE = "startDate";

	private final String SUBTASK_INTERVAL = "interval";
	private final String SUBTASK_OPCONTENT = "opcontent";
	private final String SUBTASK_OPCONTENT2 = "opcontent2";
	private final String SUBTASK_OPCONTENT2_OPENTIME = "opentime";
	private final String SUBTASK_OPCONTENT2_OPENTIME2 = "opentime2";
	private final String SUBTASK_OPCONTENT2_OPENACTS = "openacts";
	private final String SUBTASK_OPCONTENT2_OPENACTS_ACTS = "acts";
	private final String SUBTASK_OPCONTENT2_OPENACTS_ACTS_ACT = "act";
	private final String SUBTASK_OPCONTENT2_OPENACTS_ACTS_ACT_IN = "actin";
	private final String SUBTASK_OPCONTENT2_OPENACTS_TYPE = "type";

	/**
	 * Null until reInitFromServer first succeeds; every method except get and reInitFromServer
	 * dereferences it, so that call must come first.
	 */
	private JSONObject tidTaskJo = null;

	public Task() {
		super();
	}

	public JSONObject get() {
		return tidTaskJo;
	}

	/**
	 * On a JSONException the stored task is left as it was, because the assignment at the end of
	 * the try block is skipped.
	 */
	public void reInitFromServer(Context context, String _tidTaskStr) {
		try {
			// 此次的数据
			JSONObject monirotTaskJo = new JSONObject(_tidTaskStr);
			// 暂存上次有的数据
			int ltastate = -2;
			// In each copy a missing state counts as -2, and a copy whose subtasks are all
			// finished counts as TASK_OP_DONE (5).
			if (tidTaskJo != null) {
				if (!tidTaskJo.isNull(TASKSTATE)) {
					ltastate = tidTaskJo.getInt(TASKSTATE);
				}

				if (ltastate == -2 && isAllSubDone(tidTaskJo)) {
					ltastate = TASK_OP_DONE;
				}
			}
			int tastate = -2;
			// 此次的数据和本次的比较
			if (!monirotTaskJo.isNull(TASKSTATE)) {
				tastate = monirotTaskJo.getInt(TASKSTATE);
			}
			if (tastate == -2 && isAllSubDone(monirotTaskJo)) {
				tastate = TASK_OP_DONE;
			}

			// The larger state wins, so the state never moves backwards: local 3 and server 2 keep
			// 3.
			monirotTaskJo
					.put(TASKSTATE, tastate > ltastate ? tastate : ltastate);

			// Today's start and end times come from the stored copy when it has them, overriding
			// what the server sent.
			if (tidTaskJo != null && !tidTaskJo.isNull(TODAYSTARTTIME)) {
				monirotTaskJo.put(TODAYSTARTTIME,
						tidTaskJo.getString(TODAYSTARTTIME));
			}
			if (tidTaskJo != null && !tidTaskJo.isNull(TODAYENDTIME)) {
				monirotTaskJo.put(TODAYENDTIME,
						tidTaskJo.getString(TODAYENDTIME));
			}
			// For the open time the larger value is kept and a mismatch is logged; local 5000 and
			// server 3000 keep 5000. With neither present it starts at 0.
			if (tidTaskJo != null && !tidTaskJo.isNull(TODAYOPENTIME)) {
				long topentime = tidTaskJo.getLong(TODAYOPENTIME);
				if (monirotTaskJo.isNull(TODAYOPENTIME)) {
					monirotTaskJo.put(TODAYOPENTIME, topentime);
				} else {

					long topentime2 = monirotTaskJo.getLong(TODAYOPENTIME);
					if (topentime != topentime2) {
						LOG.e("reInitFromServer-错误时长"+topentime+"|"+topentime2, context);
					}
					monirotTaskJo.put(TODAYOPENTIME,
							topentime > topentime2 ? topentime : topentime2);
				}
			} else {
				if (monirotTaskJo.isNull(TODAYOPENTIME)) {
					monirotTaskJo.put(TODAYOPENTIME, 0);
				}
			}
			// 子任务的数据和本地的比较
			JSONArray smJsonArray = monirotTaskJo.getJSONArray(SUBTASKS);
			// getJSONArray throws if either object lacks subtasks, which ends the merge without
			// replacing the stored task.
			JSONArray slJsonArray = null;
			if (tidTaskJo != null) {
				slJsonArray = tidTaskJo.getJSONArray(SUBTASKS);
			}

			for (int i = 0; i < smJsonArray.length(); i++) {
				JSONObject smJo = smJsonArray.getJSONObject(i);
				// The raw opcontent uses '@' where JSON quotes belong; it is turned back into
				// quotes and parsed into opcontent2, which updateTask reads later. A stored copy
				// keeps its opcontent2, with the open time and pages gathered so far.
				if (smJo.isNull(SUBTASK_OPCONTENT2))
					smJo.put(SUBTASK_OPCONTENT2, new JSONObject(smJo.getString(
							SUBTASK_OPCONTENT).replace('@', '\"')));
				if (slJsonArray != null && i < slJsonArray.length()) {
					// Subtasks are paired by index, not by sid, so both arrays must list subtasks
					// in the same order. Subtasks past the end of the local array take the
					// defaults below.
					JSONObject slJo = slJsonArray.getJSONObject(i);
					// A pair differing in sid or sort is only logged, and the server subtask keeps
					// its own values.
					if (smJo.getString(SUBTASK_SID).equals(
							slJo.getString(SUBTASK_SID))
							&& smJo.getInt(SUBTASK_SORT) == slJo
									.getInt(SUBTASK_SORT)) {
						// A missing subtask state counts as -1, and the larger one wins: local 2
						// (done) against server 0 keeps 2.
						int lsjtate = -1;
						if (!slJo.isNull(SUBTASK_STATE)) {
							lsjtate = slJo.getInt(SUBTASK_STATE);
						}
						int sstate = -1;
						if (!smJo.isNull(SUBTASK_STATE)) {
							sstate = smJo.getInt(SUBTASK_STATE);
						}

						smJo.put(SUBTASK_STATE, lsjtate > sstate ? lsjtate
								: sstate);
						// The local start date overrides the server's, so the interval for later
						// subtasks is timed from when this device started it.
						if (!slJo.isNull(SUBTASK_STARTDATE)) {
							smJo.put(SUBTASK_STARTDATE,
									slJo.getString(SUBTASK_STARTDATE));
						}
						// The same opcontent keeps the local progress toward it.
						if (!slJo.isNull(SUBTASK_OPCONTENT2) && slJo.getString(SUBTASK_OPCONTENT)
								.equals(smJo.getString(SUBTASK_OPCONTENT))) {
							smJo.put(SUBTASK_OPCONTENT2, slJo.getJSONObject(SUBTASK_OPCONTENT2));
						}

					} else {
						LOG.e("错误顺序",context);
					}
				} else {
					// With no local copy the defaults are filled in: the state starts as not started.
					if (smJo.isNull(SUBTASK_STATE)) {
						smJo.put(SUBTASK_STATE, SUBTASK_OP_NONE);
					}
					if (smJo.isNull(SUBTASK_STARTDATE)) {
						smJo.put(SUBTASK_STARTDATE, "");
					}
					if (smJo.isNull(SUBTASK_OPCONTENT2_OPENTIME2)) {
						smJo.put(SUBTASK_OPCONTENT2_OPENTIME2, 0);
					}
				}
			}

			tidTaskJo = monirotTaskJo;
		} catch (JSONException e)
		{
			LOG.e("reInitFromServer-"+e.getMessage(), context);
			e.printStackTrace();
		}
		
	}

	/**
	 * Adds aopenTime to the running open time, treating a missing value as 0: stored 4000 plus
	 * 1000 stores 5000.
	 */
	private void addTodayStartOpenTime(Context context,long aopenTime) 
	{
		long topenTime = getTodayStartOpenTime(context);
		try {
			topenTime += aopenTime;
			tidTaskJo.put(TODAYOPENTIME, topenTime);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
	}

	private long getTodayStartOpenTime(Context context) {
		long topenTime = 0;
		try
		{
			if (!tidTaskJo.isNull(TODAYOPENTIME)) 
			{
				topenTime = tidTaskJo.getLong(TODAYOPENTIME);
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return topenTime;
	}
	/**
	 * Returns -2 when the state is missing or unreadable.
	 */
	public int getTaskState() {
		int taskState = -2;
		if (!tidTaskJo.isNull(TASKSTATE)) {
			try {
				taskState = tidTaskJo.getInt(TASKSTATE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return taskState;
	}
	public void setTaskState(int state)
	{
		try {
			tidTaskJo.put(TASKSTATE, state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when the title is missing, since the JSONException is caught.
	 */
	public String getTitle()
	{
		String title=null;
		try {
			title=tidTaskJo.getString(TITLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return title;
	}
	/**
	 * Returns RET_NOSUBDONE_NODO below TASK_OP_OPEN and RET_ALLSUBDONE_NODO from TASK_OP_NOTWATCH
	 * up. Otherwise it adds intervalTime to the open time and walks the subtasks in order. It
	 * returns RET_NODO if nothing finished, RET_ONESUBDONE_DO if a subtask finished, and
	 * RET_ALLSUBDONE_DO once all are finished.
	 */
	public int updateTask(final Context context,String pkg, String activity,
			final long intervalTime)
	{
		String tid = null;
		try {
			tid = tidTaskJo.getString(TID);
			int tasksta=getTaskState();
			if(tasksta < TASK_OP_OPEN)
			{
				LOG.w("updateTask-无法开始");
				return RET_NOSUBDONE_NODO;
			}else if(tasksta >= TASK_OP_NOTWATCH) {
				LOG.v("updateTask-任务已经完成");
				return RET_ALLSUBDONE_NODO;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		//当天的时间
		int ret = RET_NODO;
		addTodayStartOpenTime(context, intervalTime);
		LOG.v("updateTask-"+getTodayStartOpenTime(context)+"|"+pkg+"|"+activity);
		try 
		{
			JSONArray subTasks = tidTaskJo.getJSONArray(SUBTASKS);
			for (int i = 0; i < subTasks.length(); i++) {
				final JSONObject subObject = subTasks.getJSONObject(i);
				int sta = subObject.getInt(SUBTASK_STATE);
				// Finished subtasks are flagged as not doable now and skipped.
				if (sta >= SUBTASK_OP_NOTWATCH) {
					LOG.v(i+"子任务已经完成");
					subObject.put(SUBTASK_NOWCANDO, false);
					continue;
				}
				if (sta == SUBTASK_OP_NONE) {
					boolean start = false;
					int sort = subObject.getInt(SUBTASK_SORT);
					// Sort 0 or 1 starts at once. Other sorts wait until the previous subtask's
					// start date plus its interval in days has passed, and a first subtask with
					// another sort stays unstarted. For example, a previous start on day 10 with
					// interval 2 allows a start from day 12 at the same time of day.
					if (sort==1 || sort==0) {
						LOG.v(i+"子初始任务，变为开始");
						start = true;
					} else {
						if (i > 0) {
							// 至少隔了day天
							Date lastDate = T.getDateByStr(subTasks
									.getJSONObject(i - 1).getString(
											SUBTASK_STARTDATE));
							// The interval is multiplied by 24L so the millisecond product is
							// computed as a long and cannot overflow int for large day counts.
							int day = subTasks.getJSONObject(i-1).getInt(SUBTASK_INTERVAL);
							// A previous subtask that has not started has no date, so this one waits.
							if (lastDate == null || T.getNowDate().getTime()
									< lastDate.getTime() + day * 24L * 3600 * 1000) 
							{
								//不能开
								start = false;
								LOG.v(i+"子不能开始");
							} 
							else 
							{
								//能开
								start = true;
								LOG.v(i+"子未开始，变为开始");
							}

						}
					}
					//开始和不开始
					if (!start) //不能开
					{
						subObject.put(SUBTASK_NOWCANDO, false);
						continue;
					} 
					else 
					{
						//能开始
						// 开始
						subObject.put(SUBTASK_STATE, SUBTASK_OP_START);
						// The start date stored here is what the next subtask parses back through
						// T.getDateByStr to time its own start.
						subObject.put(SUBTASK_STARTDATE, T.getNow());
						subObject.put(SUBTASK_NOWCANDO, true);
					}
				} 
				else if (sta == SUBTASK_OP_START) 
				{
					subObject.put(SUBTASK_NOWCANDO, true);
				}
				// Subtasks that could not start were skipped by continue above, so only running
				// ones are matched against pages.
				if (!subObject.isNull(SUBTASK_OPCONTENT2)) 
				{
					JSONObject SUBTASK_OPCONTENT2Object = subObject
							.getJSONObject(SUBTASK_OPCONTENT2);
					// 本次是否进入了所需的界面
					boolean entered = false;
					boolean inpage = false;
					// Page matching applies only on API 19 and below when openacts is present.
					// Otherwise every call counts as entered and in page, so time alone decides.
					if (Build.VERSION.SDK_INT <= 19 && !SUBTASK_OPCONTENT2Object
							.isNull(SUBTASK_OPCONTENT2_OPENACTS)) 
					{
						JSONObject SUBTASK_OPCONTENT2_OPENACTS_Object = SUBTASK_OPCONTENT2Object
								.getJSONObject(SUBTASK_OPCONTENT2_OPENACTS);
						JSONArray acts = SUBTASK_OPCONTENT2_OPENACTS_Object
								.getJSONArray(SUBTASK_OPCONTENT2_OPENACTS_ACTS);
						int type = SUBTASK_OPCONTENT2_OPENACTS_Object
								.getInt(SUBTASK_OPCONTENT2_OPENACTS_TYPE);
						//true为在所有界面才能进行 false为在其中一个界面就能进行
						if (type == 0) {
							inpage = true;
						} else {
							inpage = false;
						}
						if (SUBTASK_OPCONTENT2_OPENACTS_Object != null
								&& acts != null) {
							for (int j = 0; j < acts.length(); j++) {

								JSONObject actobj = acts.getJSONObject(j);
								// contains matches any activity name that includes act; a match
								// sets actin, which is stored in opcontent2 and stays true on
								// later calls.
								if (activity.contains(actobj
										.getString(SUBTASK_OPCONTENT2_OPENACTS_ACTS_ACT))) 
								{
									LOG.v("updateTask-"+"进入界面"+i+":"+j+":"+activity);
									actobj.put(
											SUBTASK_OPCONTENT2_OPENACTS_ACTS_ACT_IN,
											true);
									entered = true;
								}
								boolean actin = false;
								if (!actobj
										.isNull(SUBTASK_OPCONTENT2_OPENACTS_ACTS_ACT_IN)) {
									actin = actobj
											.getBoolean(SUBTASK_OPCONTENT2_OPENACTS_ACTS_ACT_IN);
								}
								// With type 0 the flags are ANDed (every page visited); with other
								// types they are ORed (any page). With A visited and B not, type 0
								// gives false and type 1 gives true.
								if (type == 0) {
									if (inpage && actin) {
										inpage = true;
									} else {
										inpage = false;
									}
								} else {
									if (inpage || actin) {
										inpage = true;
									} else {
										inpage = false;
									}
								}

							}
						}
					}
					else 
					{
						entered=true;
						inpage=true;
					}
					
					// Time accumulates in opentime2 only on calls where a required page was
					// entered. The subtask is done once inpage holds and the total reaches
					// opentime: stored 50000 plus 15000 gives 65000, which meets an opentime of
					// 60000.
					if (entered) {
						long opentime=SUBTASK_OPCONTENT2Object.getLong(SUBTASK_OPCONTENT2_OPENTIME);
						long stime=intervalTime;
						if(!SUBTASK_OPCONTENT2Object.isNull(SUBTASK_OPCONTENT2_OPENTIME2))
						{
							stime=SUBTASK_OPCONTENT2Object.getLong(SUBTASK_OPCONTENT2_OPENTIME2)+intervalTime;
						}
						SUBTASK_OPCONTENT2Object.put(SUBTASK_OPCONTENT2_OPENTIME2, stime);
						LOG.v("检测子任务时间-"+i+":"+stime+":"+opentime);
						//界面满足且时间到
						if(inpage&&stime>=opentime)
						{
							LOG.v("子任务完成");
							subObject.put(SUBTASK_STATE,
									SUBTASK_OP_DONE);
							final String id = subObject
									.getString(SUBTASK_SID);
							ret = RET_ONESUBDONE_DO;
							// The flag before the listener is 1 only for the last subtask in the
							// array. The listener is empty, so the subtask stays DONE locally
							// whatever the network result.
							NetData.getInstance().tryUpdateSubTaskSta(
									context, id, tid,
									SUBTASK_OP_DONE,
									subObject.getString(SUBTASK_STARTDATE),
									T.getNow(),
									subTasks.length() - 1 == i ? 1 : 0,
									new NetAsyncTask.OnNetResultListener() {

										@Override
										public void onResult(int status,
												String data,String extro) {
										}
									});
						}
					} else {
						LOG.v("updateTask-"+"没有进入界面"+i);
					}
				}

			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		try {
			// This runs even if the loop threw partway, so a task whose subtasks were already all
			// finished still becomes TASK_OP_DONE.
			if (isAllSubDone(tidTaskJo)) {
				ret = RET_ALLSUBDONE_DO;
				tidTaskJo.put(TASKSTATE, TASK_OP_DONE);
				LOG.v("任务完成");
			} 
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Any missing state or state below 1 returns false. An empty array, or an exception such as a
	 * missing subtasks array, falls through to true.
	 */
	private boolean isAllSubDone(JSONObject tidTaskJo) {
		try {
			JSONArray subTasks = tidTaskJo.getJSONArray(SUBTASKS);
			for (int i = 0; i < subTasks.length(); i++) {
				JSONObject subObject = subTasks.getJSONObject(i);
				if (subObject.isNull(SUBTASK_STATE)) {
					return false;
				}
				if (subObject.getInt(SUBTASK_STATE) < SUBTASK_OP_NOTWATCH) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * Only a task below TASK_OP_START moves to it, records today's start time and reports to the
	 * server; later calls change nothing. The tid argument is sent as given and is not read from
	 * the stored task.
	 */
	public void startTask(final Context context,final String tid) {
		LOG.w("startTask-in");
		try {
			
			if ( getTaskState() < TASK_OP_START) {
				setTaskState(TASK_OP_START);
				tidTaskJo.put(TODAYSTARTTIME, T.getNow());
				NetData.getInstance().tryUpdateTaskSta(context, tid,
						TASK_OP_START, new NetAsyncTask.OnNetResultListener() {
							@Override
							public void onResult(int status, String data,String extro) {

							}

						});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
