/*
 * Parses a resource update manifest into its bundle version and an ordered list of operations, and
 * totals the file counts and declared sizes over the file operations.
 */
package com.w2.libraries.chrome.update;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdateOperationList {

    static private final String kResourceBundleVersion = "resourceBundleVersion";
    static private final String kUpdateOperations = "updateOperations";
    private String resourceBundleVersion;
    private ArrayList<ResourceUpdateOperation> updateOperations = new ArrayList<>();

    public String getResourceBundleVersion() {
        return resourceBundleVersion;
    }

    public ArrayList<ResourceUpdateOperation> getUpdateOperations() {
        return updateOperations;
    }

    /**
     * Counts file paths only in TRANSFER_FILES operations. Only FilesUpdateOperation uses that
     * type here, so the cast holds. For two file operations with 2 and 3 files plus a command, the
     * result is 5.
     */
    public int getFileCountForOperations() {

        int ret = 0;
        for (int i = 0; i < updateOperations.size(); i++) {

            ResourceUpdateOperation operation = updateOperations.get(i);
            if (updateOperations.get(i).getOperationType() == ResourceUpdateOperation.ResourceOperationType.TRANSFER_FILES) {
                operation = updateOperations.get(i);
                FilesUpdateOperation filesOperation = (FilesUpdateOperation) operation;
                ret += filesOperation.getFilePaths().size();
            }

        }


        return ret;
    }

    /**
     * Adds each file operation's declared total size; command operations add nothing.
     */
    public Integer getTotalFileSizeForOperations() {

        Integer ret = 0;
        for (int i = 0; i < updateOperations.size(); i++) {

            ResourceUpdateOperation operation = updateOperations.get(i);
            if (updateOperations.get(i).getOperationType() == ResourceUpdateOperation.ResourceOperationType.TRANSFER_FILES) {
                operation = updateOperations.get(i);
                FilesUpdateOperation filesOperation = (FilesUpdateOperation) operation;
                ret += filesOperation.getTotalFileSize();
            }

        }

        return ret;
    }


    public static ResourceUpdateOperationList parseJsonData(String data, File resourcesBaseDir) throws JSONException {

        ResourceUpdateOperationList operationList = new ResourceUpdateOperationList();

        JSONObject object = new JSONObject(data);
        // The bundle version is kept as text, and a missing key throws JSONException.
        operationList.resourceBundleVersion = object.getString(kResourceBundleVersion);

        JSONArray operations = object.getJSONArray(kUpdateOperations);
        for (int i = 0; i < operations.length(); i++) {

            JSONObject operation = operations.getJSONObject(i);
            // Operations keep their manifest order. A null returned for an unknown operation type
            // is added to the list as it is.
            ResourceUpdateOperation updateOperation = ResourceUpdateOperation.parseJsonObject(operation, resourcesBaseDir);
            operationList.updateOperations.add(updateOperation);

        }

        return operationList;

    }

}
