/*
 * Abstract base for the steps of a resource update. Each step is run on a robot and reports its
 * outcome through an optional result handler. The static parser picks the subclass from the JSON
 * "operation" field.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.api.engine.robots.Robot;
import com.w2.logging.LoggingHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResourceUpdateOperation {
    private static final String TAG = "UpdateOperation";
    public enum ResourceOperationType {CMD, TRANSFER_FILES};
    static private final String kOperation = "operation";
    static private final String kCmdResourceOperation = "cmd";
    static private final String kFilesResourceOperation = "files";
    /**
     * Set by each subclass at the start of runOperation and used later to find the robot's
     * internal event bus.
     */
    protected Robot robot;
    private ResourceOperationType operationType;
    /**
     * May stay null; subclasses check it before reporting a result.
     */
    private UpdateOperationResultHandler operationResultHandler;

    public ResourceUpdateOperation(ResourceOperationType type) {
        operationType = type;
    }

    public ResourceOperationType getOperationType() {
        return operationType;
    }

    public UpdateOperationResultHandler getOperationResultHandler() {
        return operationResultHandler;
    }

    public void setOperationResultHandler(UpdateOperationResultHandler operationResultHandler) {
        this.operationResultHandler = operationResultHandler;
    }

    public abstract void runOperation(Robot robot, Context context);

    /**
     * "cmd" goes to ShellCommandUpdateOperation and "files" goes to FilesUpdateOperation, which
     * alone receives the base directory. Any other value is logged and null is returned; a missing
     * field throws JSONException.
     */
    public static ResourceUpdateOperation parseJsonObject(JSONObject object, File resourcesBaseDir) throws JSONException {

        ResourceUpdateOperation operation;
        String operationStr = object.getString(kOperation);
        switch (operationStr) {
            case kCmdResourceOperation:
                operation = ShellCommandUpdateOperation.parseJsonObject(object);
                break;

            case kFilesResourceOperation:
                operation = FilesUpdateOperation.parseJsonObject(object, resourcesBaseDir);
                break;

            default:
                operation = null;
                LoggingHelper.e(TAG, "Unknown operation type");
        }

        return operation;
    }

    public interface UpdateOperationResultHandler {
        void updateOperationSucceeded(ResourceUpdateOperation updateOperation);
        void updateOperationFailed(ResourceUpdateOperation updateOperation);
    }

}
