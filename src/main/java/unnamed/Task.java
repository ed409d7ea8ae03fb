/*
 * Describes a background job stored in the numbered slots of a Record. Slots from 10000 up hold
 * control data and lower ids hold the job's parameters, all read and written through get and put.
 * Equality, getId and getDataId depend on slot 10004 holding an Integer, which the public
 * constructor fills from ClientCore.nextId. notifyListener passes the task and its result to the
 * listener kept in slot 10009.
 */
package unnamed;

public final class Task extends Record {

    /**
     * Tasks are equal when their ids in slot 10004 match, whatever their type, status or
     * parameters.
     */
    public final boolean equals(Object rhs) {
        return (rhs instanceof Task && (((Task) rhs).getDataId() == this.getDataId()));
    }
    /**
     * Indexed by status value; PENDING (5) prints as "None".
     */
    private static String[] stateNames = {
        "", "Running", "Waiting", "Cancelled", "Done", "None"
    };

    /**
     * Looks up the type name in TaskScheduler.taskNames and the state name in stateNames; a
     * type-33 task also shows parameter 2.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[TASK (type:")
                .append(TaskScheduler.taskNames[getInt(10001)]);
        if (getInt(10001) == 33) {
            buf.append("[").append(get(2)).append("]");
        }
        buf.append(") T#")
                .append(get(10004))
                .append(" STATUS:")
                .append(stateNames[getInt(10002)])
                .append("]");
        return buf.toString();
    }

    public Task(int type) {
        this(type, Task.PENDING, ClientCore.nextId());
    }

    /**
     * Slot 10002 is set to PENDING here; the status argument is not stored.
     */
    private Task(int type, int status, Object data) {
        this.setInt(10001, type);
        this.setInt(10002, Task.PENDING);
        this.put(10004, data);
    }

    public final int getType() {
        int type = this.getInt(10001);
        return type;
    }

    public final int getStatus() {
        int status = this.getInt(10002);
        return status;
    }

    public final void setStatus(int taskState) {
        this.setInt(10002, taskState);
    }

    public final Object getData() {
        Object data = this.get(10004);
        return data;
    }

    public final int getDataId() {
        int id = ((Integer) this.getData()).intValue();
        return id;
    }

    /**
     * An empty progress slot reads as 100.
     */
    public final int getProgress() {
        Object value = this.get(10006);
        int progress;
        if (value == null) {
            progress = 100;
        } else {
            progress = ((Integer) value).intValue();
        }

        return progress;
    }

    /**
     * 100 is never stored, because an empty slot already reads as 100; after setProgress(40), a
     * later setProgress(100) leaves 40 in place.
     */
    public final void setProgress(int progress) {
        if (progress != 100) {
            this.setInt(10006, progress);
        }

    }

    /**
     * Casts the slot to Integer, so reading an empty slot throws NullPointerException.
     */
    final int getInt(int itemId) {
        return ((Integer) this.get(itemId)).intValue();
    }

    final void setInt(int itemId, int value) {
        this.put(itemId, new Integer(value));
    }

    /**
     * Sets the callback listener for this task.
     */
    public final void setListener(CallbackListener listener) {
        put(10009, listener);
    }

    /**
     * Returns the callback listener for this task.
     */
    public final CallbackListener getListener() {
        CallbackListener listener = (CallbackListener) get(10009);
        return listener;
    }

    /**
     * A task with no listener set finishes silently.
     */
    public final void notifyListener(Z7Result result) {
        CallbackListener listener = getListener();
        if (listener != null) {
            Log.info("Notifying listener: " + listener + " with result: " + result);
            listener.onResult(this, result);
        }
    }

    /**
     * Controls whether this task can be cancelled or not.
     */
    public final void setCancellable(boolean set) {
        // Stored as the BoolValue constants; isCancellable reads true when the slot was never set.
        put(10008, set ? BoolValue.TRUE : BoolValue.FALSE);
    }

    /**
     * Returns true if this task can be cancelled or
     * false otherwise.
     */
    public final boolean isCancellable() {
        return getBoolean(10008, true);
    }

    /*
     * Parameter slots. Ids below 10000 are the job's own parameters (compared when looking for a
     * duplicate task); ids from 10000 up are control data: 10001 type, 10002 status, 10003 result,
     * 10004 task id, 10006 progress, 10007 response data, 10008 cancellable, 10009 listener.
     */

    public final Object getParam(int id) {
        return get(id);
    }

    public final Object getObject(int id) {
        return get(id);
    }

    public final void setParam(int id, Object value) {
        put(id, value);
    }

    public final void setResult(int id, Object result) {
        put(id, result);
    }

    public final int[] getParamIds() {
        return getKeys();
    }

    public final int getIntParam(int id, int defaultValue) {
        return getInt(id, defaultValue);
    }

    /**
     * Same delegation as getIntParam.
     */
    public final int getIntOrDefault(int id, int defaultValue) {
        return getInt(id, defaultValue);
    }

    public final String getStringParam(int id) {
        return getStringOrNull(id);
    }

    public final String getParameter(int id, String defaultValue) {
        return getString(id, defaultValue);
    }

    public final Record getRecordParam(int id) {
        return (Record) get(id);
    }

    public final boolean getFlag(int id, boolean defaultValue) {
        return getBoolean(id, defaultValue);
    }

    /**
     * getId and getState repeat getDataId and getStatus under other names.
     */
    public final int getId() {
        return getDataId();
    }

    public final int getState() {
        return getStatus();
    }

    /** Task states. */
    protected final static int PENDING = 5;
}
