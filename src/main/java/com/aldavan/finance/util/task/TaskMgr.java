/*
 * Keeps a local SQLite table of tasks, one row per tid, holding the task's JSON detail plus its
 * pkg, apk path, progress and status text, and drives each task through download, install, open
 * and background checking. A single shared instance loads the rows whose task is in the start
 * state into an in-memory map keyed by pkg and starts BackService. addOneTask stores or merges
 * server data, onCommonOp picks the next step, and onDownOK and onPkgInstalled feed results back
 * into onCommonOp. Opening an installed app moves its task into the check map, and updateTask
 * advances it there until every subtask is done.
 */
package com.aldavan.finance.util.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Toast;

import com.aldavan.finance.BackService;
import com.aldavan.finance.util.app.ApkUtil;
import com.aldavan.finance.util.common.LOG;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.pdown.DownTask;
import com.aldavan.finance.util.pdown.DownloadUtil;
import com.aldavan.finance.util.serial.DbBase;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DbBaseFace so that DbBase can ask for the table creation SQL through
 * getTablesCtreateSql.
 */
public class TaskMgr implements DbBase.DbBaseFace{
	/**
	 * TASK_NAME is the table; TASK_PRO holds the int progress and TASK_DETAIL holds the task JSON
	 * as text.
	 */
	private final String TASK_NAME = "task", TASK_PRO = "pro", TASK_DETAIL = "taskdetail";
	private static TaskMgr engine;
	private DbBase dbbase;
	public static final String PROCESS = "process";
	public static final String APKPATH = "apkpath";
	public static final String TOUCHTIME = "touchtime";
	/**
	 * This is a whole column definition rather than a bare name, appended as is to the create SQL,
	 * so each row records its local insert time.
	 */
	public static final String COLUMN_CREATEDATE = "_create TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime'))";

	/**
	 * dbbase has to exist before queryCheckTask runs, because that method reads the table.
	 */
	public TaskMgr(Context context) {
		dbbase = new DbBase(context, "task.db", this);
		checkListHM = queryCheckTask(context);
		startCheck(context);
		LOG.w("TaskMgr-"+checkListHM.size());
	}

	/**
	 * The context passed on the first call is the one the instance and its database are built
	 * with.
	 */
	public static TaskMgr getInstance(Context context) {
		if (engine == null)
			engine = new TaskMgr(context);
		return engine;
	}
	/**
	 * The null initializer runs before the constructor body, so the map the constructor assigns is
	 * kept.
	 */
	private HashMap<String, Task> checkListHM = null;
	public boolean hasCheckTask(){
		return checkListHM.size()>0;
	}
	/**
	 * Called again each time a task joins the check map; startService on a running service
	 * delivers another start command and does not create a second instance.
	 */
	private void startCheck(Context context) {
		Intent tmp = new Intent();
		tmp.setClass(context, BackService.class);
		context.startService(tmp);
	}

	@Override
	public String[] getTablesCtreateSql() {
		return new String[] { getTaskCreateSql() };
	}

	/**
	 * tid is the primary key, so there is at most one row per task, and touchtime must be given on
	 * every insert.
	 */
	private String getTaskCreateSql() {
		StringBuffer sql = new StringBuffer();
		sql.append("create table if not exists ").append(TASK_NAME).append(" (")
				.append("tid VARCHAR PRIMARY KEY,").append("pkg VARCHAR,")
				.append(TASK_DETAIL).append(" VARCHAR,").append(APKPATH+" VARCHAR,")
				.append(PROCESS+" VARCHAR,").append(TASK_PRO+" int,")
				.append(TOUCHTIME+" VARCHAR NOT NULL,").append(COLUMN_CREATEDATE).append(")");
		return sql.toString();
	}
	/**
	 * Returns the detail JSON of the first matching row with the process, pkg, pro and apk path
	 * columns laid over it; returns null when no row matches or the query fails.
	 */
	final JSONObject getTaskByTid(Context context,String tid,String pkg) {
		JSONObject tmpjo = null;
		Cursor res_cur;
		try {
			SQLiteDatabase md = dbbase.getReadableDatabase();
			// With an empty tid the row is found by pkg; rows fresh from insert all share an empty
			// pkg, and only the first match is used.
			if(T.isStrEmpty(tid))
				res_cur = md.query(TASK_NAME, null,"pkg=?", new String[]{pkg}, null, null, null);
			else
				res_cur = md.query(TASK_NAME, null,"tid=?", new String[]{tid}, null, null, null);
			if (res_cur != null && res_cur.getCount() > 0) {
				if (res_cur.moveToNext()) {
					try {
						String taskDetailStr = res_cur.getString(res_cur.getColumnIndex(TASK_DETAIL));
						tmpjo = new JSONObject(taskDetailStr);
						String proStr = res_cur.getString(res_cur.getColumnIndex(PROCESS));
						// process holds the status text that updateTask writes and getCheckResult
						// shows.
						tmpjo.put(PROCESS, T.isStrEmpty(proStr) ? "" : proStr);
						proStr = res_cur.getString(res_cur.getColumnIndex("pkg"));
						// An empty pkg column drops a pkg the detail may still hold.
						tmpjo.put("pkg", T.isStrEmpty(proStr) ? null : proStr);
						int pro = res_cur.getInt(res_cur.getColumnIndex(TASK_PRO));
						tmpjo.put(TASK_PRO, pro);
						proStr = res_cur.getString(res_cur.getColumnIndex(APKPATH));
						if(!T.isStrEmpty(proStr))
							tmpjo.put(APKPATH, proStr);
					} catch (Exception ex) {
						ex.printStackTrace();
						LOG.e("getTaskDetail1-"+ex.getMessage(),context);
					}
				}
			}
			res_cur.close();
		} catch (Exception ex) {
			LOG.e("getTaskDetail2-"+ex.getMessage(),context);
			ex.printStackTrace();
		}
		return tmpjo;
	}

	/**
	 * The server JSON must carry a "data" object; a new tid is inserted from it, while a known tid
	 * has its stored JSON read back first and then rewritten.
	 */
	public void addOneTask(Context context,String tid,String createtime,String jsonstr) {
		JSONObject jo;
		String ary_str=null;
		try {
			jo = new JSONObject(jsonstr);
			JSONObject item = jo.getJSONObject("data");
			ary_str = item.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject job = getTaskByTid(context,tid,null);
		if(job==null){
			Task mTask = new Task();
			mTask.reInitFromServer(context,ary_str);
			LOG.v("addOneTask2-"+ary_str);
			LOG.v("addOneTask3-"+mTask.get().toString());
			insert(tid, createtime, mTask.get().toString());
		}else{
			Task mTask = new Task();
			// Stored JSON goes in first and server data second, so anything the second call sets
			// takes effect last.
			mTask.reInitFromServer(context,job.toString());
			LOG.v("addOneTask1-"+job.toString());
			mTask.reInitFromServer(context,ary_str);
			LOG.v("addOneTask2-"+ary_str);
			LOG.v("addOneTask3-"+mTask.get().toString());
			// Null pkg, process and apk path with pro 0 leave those columns as they are; only the
			// detail and touchtime change.
			update(tid, createtime, null, mTask.get().toString(), null, 0,null);
		}
	}

	/**
	 * A new row starts with empty pkg, apk path and process and progress 0, so a later lookup
	 * treats it as not yet downloaded.
	 */
	private void insert(String tid, String createtime, String taskDetail) {
		SQLiteDatabase md;
		ContentValues addvalue = new ContentValues();
		addvalue.put("tid", tid);
		addvalue.put("pkg", "");
		addvalue.put(APKPATH, "");
		addvalue.put(PROCESS, "");
		addvalue.put(TASK_PRO, 0);
		addvalue.put(TASK_DETAIL, taskDetail);
		addvalue.put(TOUCHTIME, createtime);
		md = dbbase.getWritableDatabase();
		if (md != null)
			md.insert(TASK_NAME, null, addvalue);
	}

	/**
	 * Only non-empty strings and a positive pro are written, so null, "" or 0 mean keep the value;
	 * clearing pkg or resetting pro needs raw SQL as in onCommonOp. The row is chosen by tid, or
	 * by pkg when tid is empty.
	 */
	final void update(String tid, String touchtime, String pkg,String taskDetail,String process,int pro,String apkPath) {
		SQLiteDatabase md;
		try {
			md = dbbase.getWritableDatabase();
			ContentValues addvalue = new ContentValues();
			if(!T.isStrEmpty(pkg))
				addvalue.put("pkg", pkg);
			if(!T.isStrEmpty(taskDetail))
				addvalue.put(TASK_DETAIL, taskDetail);
			if(!T.isStrEmpty(touchtime))
				addvalue.put(TOUCHTIME, touchtime);			
			if(!T.isStrEmpty(process))
				addvalue.put(PROCESS, process);
			if(pro>0)
				addvalue.put(TASK_PRO, pro);
			if(!T.isStrEmpty(apkPath))
				addvalue.put(APKPATH, apkPath);
			if (md != null){
				if(T.isStrEmpty(tid))
					md.update(TASK_NAME, addvalue, "pkg=?", new String[]{pkg});
				else
					md.update(TASK_NAME, addvalue, "tid=?", new String[]{tid});
			}	
		} catch (Exception ex) {
			LOG.w("update-"+tid+"|"+pro);
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds each row's Task from its detail and keeps only those in TASK_OP_START, keyed by the
	 * pkg column; a later row with the same pkg replaces an earlier one, and a row that fails to
	 * parse is skipped.
	 */
	private HashMap<String, Task> queryCheckTask(Context context) {
		SQLiteDatabase md;
		Cursor res_cur;
		HashMap<String, Task> tmpHM = new HashMap<String, Task>();
		Task tmpTask;
		String taskDetailStr,pkg;
		try {
			md = dbbase.getReadableDatabase();
			res_cur = md.query(TASK_NAME, null, null, null, null, null, null);
			if (res_cur != null && res_cur.getCount() > 0) {
				while (res_cur.moveToNext()) {
					try {
						taskDetailStr = res_cur.getString(res_cur.getColumnIndex(TASK_DETAIL));
						tmpTask = new Task();
						tmpTask.reInitFromServer(context, taskDetailStr);
						if (tmpTask.getTaskState()==Task.TASK_OP_START) {
							pkg = res_cur.getString(res_cur.getColumnIndex("pkg"));
							tmpHM.put(pkg, tmpTask);
							LOG.v("queryCheckTask-有"+tmpTask.getTitle());
						}else
							LOG.v("queryCheckTask-无"+tmpTask.getTitle()+"|"+tmpTask.getTaskState());
					}catch(Exception ex) {
						ex.printStackTrace();
						LOG.e("queryCheckTask1-"+ex.getMessage(),context);
					}
				}
			}
			res_cur.close();
		}catch(Exception ex) {
			LOG.e("queryCheckTask2-"+ex.getMessage(),context);
			ex.printStackTrace();
		}
		return tmpHM;
	}
	 /**
	  * Adds a task to the check map only if its pkg is not there yet and its state is below
	  * TASK_OP_NOTWATCH.
	  */
	 private void addOneTaskCheck(Context context,String tid,String pkg) {
			JSONObject jo;
			LOG.i("addCheck-in");
			try {
				if(!checkListHM.containsKey(pkg)){
					jo = getTaskByTid(context,tid,null);
					if(jo!=null){
						Task mTask = new Task();
						mTask.reInitFromServer(context,jo.toString());
						int state = mTask.getTaskState();
						if(state<Task.TASK_OP_NOTWATCH){
							mTask.startTask(context,tid);//切换到后台检测状态
							// The empty process string and pro 0 are skipped by update, so this
							// writes only the pkg and the new detail.
							update(tid, null, pkg, mTask.get().toString(), "", 0,null);
							checkListHM.put(pkg, mTask);
							startCheck(context);
							LOG.w("启动"+pkg);
						}else
							LOG.w("任务已经完成"+pkg);
					}
						
				}else
					LOG.w("已经包含"+pkg);	
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	 /**
	  * Hands the reported progress to the Task watching that pkg, saves its new detail and any
	  * toast text into the row found by pkg, and drops the task from the map once all subtasks are
	  * done.
	  */
	 public void updateTask(Context context,String pkg,String proStr,long spaceSize) {
			if (checkListHM != null) {
				Task mTask = checkListHM.get(pkg);
				if(mTask!=null){
					int taskResult = mTask.updateTask(context, pkg, proStr, spaceSize);
					String toastStr = null;
					switch(taskResult){
					case Task.RET_ALLSUBDONE_DO:
						toastStr = "恭喜您，"+mTask.getTitle()+"任务完成！";
						break;
					case Task.RET_ONESUBDONE_DO:
						toastStr = "恭喜您，"+mTask.getTitle()+"又完成了一项任务！";
					}
					// For results other than the two cases above, toastStr stays null, so the
					// process column keeps its last text.
					update(null, null, pkg, mTask.get().toString(), toastStr, 0, null);
					if(taskResult==Task.RET_ALLSUBDONE_DO){
						checkListHM.remove(pkg);
					}
				}else if(checkListHM.containsKey(pkg)){
					LOG.v("updateTask-NO0:" + pkg);
				}
				else
					LOG.v("updateTask-NO1:" + pkg+"|"+checkListHM.size());
			}else
				LOG.v("updateTask-NO2:" + pkg);
	 }	 

	/**
	 * If no row exists, getTaskByTid returns null, the exception is caught here and nothing is
	 * shown.
	 */
	public void getCheckResult(Context context,String tid) {
		LOG.v("startCheck-tid=" + tid);
		if (!T.isStrEmpty(tid)) {
			try{
				String res = getTaskByTid(context,tid,null).getString(PROCESS);
				if (!T.isStrEmpty(res)) {
					Toast.makeText(context, res, Toast.LENGTH_LONG).show();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns "0" for not ready, "1" for downloaded, "2" for installed and started. For example,
	 * pro 100 with state 0 gives "1", and pro 40 with state 2 gives "2" if the app is installed
	 * and "0" if it is not.
	 */
	public String getDownState(Context context, String tid) {
		LOG.v("getDownState-tid=" + tid);
		String restr = "0";
		try {
			JSONObject jo = getTaskByTid(context,tid,null);
			if(jo==null)
				return restr;
			// -2 stands for a state that was never set, which counts as below 1 in the checks that
			// follow.
			int taskState = -2;
			if (!jo.isNull("taskState")) {
				taskState = jo.getInt("taskState");
			}
			int pro = jo.getInt(TASK_PRO);
			if (pro < 100 && taskState<1){//没有下过载,或者下载过于中间
				LOG.v("getDownState-tid=" + tid + ":0");
				return "0";
			}
			// An empty pkg column removes the "pkg" key, so getString throws here and the caught
			// exception leads to "0".
			if (ApkUtil.isPkgInstalled(context,jo.getString("pkg"))&&taskState >=1) {
				LOG.v("getDownState-tid=" + tid + ":2");
				return "2";
			} else if (pro == 100) {
				LOG.v("getDownState-tid=" + tid + ":1");
				return "1";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOG.v("getDownState-tid=" + tid + ":" + restr);
		return restr;
	}

	public void StartOp(Context context, String tid) {
		try {
			LOG.v("StartOp-tid=" + tid);
			onCommonOp(context, tid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides the next step for a task. If it is not fully downloaded and not in state 5, or has
	 * no pkg, it downloads again. An installed app is opened and watched, an existing apk file is
	 * installed, and otherwise progress and pkg are cleared and it downloads again.
	 */
	final void onCommonOp(final Context context, final String tid) {
		try {
			JSONObject jo = getTaskByTid(context, tid, null);
			int pro = jo.getInt(TASK_PRO);
			int taskState = -2;
			if (!jo.isNull("taskState")) {
				taskState = jo.getInt("taskState");
			}
			LOG.v("onCommonOp-" + tid + "|" + pro + "|state=" + taskState);
			// A missing pkg forces a fresh download even when pro is 100, since there is nothing
			// to install or open without it.
			if ((pro < 100 && taskState != Task.TASK_OP_DONE) || jo.isNull("pkg")) {
				String strUrl = jo.getString("targeturl");
				// The file name is tid plus the last URL segment, so tid "t7" with ".../game.apk"
				// gives "t7game.apk". The class name and the string "onDownOK" point at the method
				// below, so renaming that method means changing this call as well.
				String strFileName = tid
						+ strUrl.substring(strUrl.lastIndexOf("/") + 1);
				DownloadUtil.getInstance(context).addDownItem(strUrl,DownloadUtil.getFolder(context),strFileName,
														TaskMgr.class.getName(),"onDownOK",tid);
			} else {
				String pkg = jo.getString("pkg");
				String apkfile = jo.getString(APKPATH);
				LOG.v("onCommonOp-" + pkg);
				if (ApkUtil.isPkgInstalled(context, pkg)) {// 只检测pkg
					ApkUtil.openApk(context, pkg);
					addOneTaskCheck(context , tid, pkg);//放入任务队列
				}else if (new File(apkfile).exists()) {
					ApkUtil.installApk(context, apkfile);
				} else {// 重新下
					// Raw SQL is used because update ignores an empty pkg and pro 0. After the
					// reset the pkg is empty, so the recursive call takes the download branch and
					// stops there.
					dbbase.getWritableDatabase().execSQL("update " + TASK_NAME + " set pkg='', " + TASK_PRO + "=0 where tid=?", new Object[] {tid});
					onCommonOp(context, tid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * With no DownTask this only records a positive progress value; with a successful DownTask it
	 * stores the apk's pkg, progress 100 and the file path, then resumes the task.
	 */
	public static void onDownOK(final Context context,final DownTask downtask,final String tid,int pro) {
		
		if(downtask!=null){
			// The work runs on its own thread with a prepared looper. The network callback comes
			// on the main thread, so the looper is quit once the work is done and Looper.loop
			// returns, ending the thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					try {
						if(downtask.getState()==DownTask.STATUS_SUCCESSFUL){
							String apkfile = downtask.getPath();
							String pkg = ApkUtil.parsePkgName(context, apkfile);
							// With pro now 100 and a pkg parsed, the following onCommonOp goes
							// past the download branch to install or open.
							TaskMgr.getInstance(context).update(tid, null, pkg, null, null,100, apkfile);
							JSONObject jo = TaskMgr.getInstance(context).getTaskByTid(context,tid,null);
							int taskState = -2;
							if (!jo.isNull("taskState"))
								taskState = jo.getInt("taskState");
							// A state below 0, including an absent one (-2), first tells the
							// server the task is at state 0 and resumes onCommonOp only in the
							// result callback.
							if(taskState<0){
								NetData.getInstance().tryUpdateTaskSta(context,tid,0,//通知开始试玩了
										new NetAsyncTask.OnNetResultListener(){
									@Override
									public void onResult(int code, String result,String errCode) {
										TaskMgr.getInstance(context).onCommonOp(context, tid);
									}							
								});
							}else
								TaskMgr.getInstance(context).onCommonOp(context, tid);
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();
		} else if(pro>0){
			TaskMgr.getInstance(context).update(tid,null,null,null, null, pro, null);
		}
	}
	/**
	 * Brings the state the server reports for each listed task into its stored row.
	 */
	public void onUpdateSqlTaskFromIds(JSONObject data) throws JSONException {
		// Expects data.tasks to be an array of objects with tid and taskState; tids with no row
		// are skipped. The JSON written back is what getTaskByTid returns, so the column values it
		// lays over the detail are saved inside the detail too.
		JSONArray tasks = data.getJSONArray("tasks");
		for (int i = 0; i < tasks.length(); i++) {
			JSONObject task = tasks.getJSONObject(i);
			String tid = task.getString(Task.TID);
			JSONObject jo = getTaskByTid(null, tid, null);
			if (jo != null) {
				jo.put(Task.TASKSTATE, task.getInt(Task.TASKSTATE));
				update(tid, null, null, jo.toString(), null, 0, null);
			}
		}
	}

	/**
	 * Gives 0 when the row is missing or has no progress value.
	 */
	public int getProgressFromApk(Context context, String tid) {
		int pro = 0;
		try {
			JSONObject jo = getTaskByTid(context, tid, null);
			pro = jo.getInt(TASK_PRO);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pro;
	}
	/**
	 * Finds the task by pkg alone and runs onCommonOp for it, which opens the now installed app
	 * and adds the task to the check map.
	 */
	public static void onPkgInstalled(final Context context,final String pkg) {
		LOG.v("onPkgInstalled-"+pkg);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Prepared for the same reason as in onDownOK, so code on this thread that needs a
				// Looper, such as a Toast, can run.
				Looper.prepare();
				try {
					JSONObject jo = TaskMgr.getInstance(context).getTaskByTid(context, null,pkg);
					if(jo!=null){
						TaskMgr.getInstance(context).onCommonOp(context, jo.getString("tid"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}
}
