/*
 * Keeps a registry of live activities under string keys so they can be looked up, listed, removed
 * or all finished when the app exits. Entries are appended in insertion order to a linked-list
 * queue. Lookups scan from oldest to newest. appExit drains the queue, finishing each activity,
 * before ending the process.
 */
package com.teldenia.app.common;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Activity 堆栈管理
 * 
 **/
public class ActivityManager {

    /**
     * Pairs an activity with the key it was added under. Keys are compared with equals, and
     * addActivity does not check for duplicates, so two entries may share a key.
     */
    class ActivityWrapper {
        Activity activity;
        /**
         * Activity的唯一标志
         */
        String key;

        ActivityWrapper(String key, Activity act) {
            this.activity = act;
            this.key = key;
        }
    }

    /**
     * Activity 栈
     */
    public Queue<ActivityWrapper> activityStacks;

    ActivityManager() {
        activityStacks = new LinkedList<ActivityWrapper>();
    }

    /**
     * 添加Activity到栈
     * @param key  Activity在栈中的唯一标志
     * @param act  Activity 实例
     */
    public void addActivity(String key,Activity act) {

    	activityStacks.add(new ActivityWrapper(key,act));
    }

    /**
     * 从栈中移除Activity
     * @param key 需要移除的Activity的key
     */
    public void removeActivity(String key) {
    	ActivityWrapper aFind = null;
        // The loop never breaks, so when a key was added more than once, the newest matching entry
        // is the one removed. For example, with entries A, B, A, removing A deletes the third
        // entry.
        for (ActivityWrapper a : activityStacks) {
            if (a.key.equals(key)) {
            	aFind = a;
            }
        }
        if(aFind!=null){
        	activityStacks.remove(aFind);
        }
    }

    /**
     * 获取Activity实例
     * @param key 获取Activity的key
     */
    public Activity getActivity(String key){
   	 // Returns the oldest entry with this key, or null when no entry matches.
   	 for(ActivityWrapper a:activityStacks){
   		 if(a.key.equals(key)){
   			 return a.activity;
   		 }
   	 }
   	 return null;
    }

    /**
     * 打印Activity栈内activity的Key
     */
    public String printStack(){
   	 // Numbers entries from 0 in queue order, one key per line, after a header line.
   	 StringBuilder sb = new StringBuilder();
   	 int cnt = 0;
   	 sb.append("Activity Stack:\n");
        for(ActivityWrapper a:activityStacks){
            sb.append(cnt++ + ". " + a.key);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 程序退出
     */
    public void appExit() {
        // 正常的关闭执行过程
        ActivityWrapper act = activityStacks.poll();
        // poll removes each entry as it is finished, so the queue is empty before System.exit ends
        // the process. Entries holding a null activity are skipped.
        while (act != null) {
            if(act.activity!=null){
            	act.activity.finish();
            }
            act = activityStacks.poll();
        }
        System.exit(0);
    }
}
