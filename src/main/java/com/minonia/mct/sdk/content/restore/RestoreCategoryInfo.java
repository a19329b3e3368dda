package com.minonia.mct.sdk.content.restore;

/**
 * One category queued for restore: its name, the number of items the source announced, the
 * downloaded file holding them, the folder of its attachments (MMS) and how many items an earlier,
 * interrupted restore already wrote.
 */
public class RestoreCategoryInfo {

    private final String categoryName;
    private final int categoryCount;
    private final String filePath;
    private final String folderPath;
    private final int restoreCounter;

    public RestoreCategoryInfo(String categoryName, int categoryCount, String filePath, String folderPath, int restoreCounter) {
        this.categoryName = categoryName;
        this.categoryCount = categoryCount;
        this.filePath = filePath;
        this.folderPath = folderPath;
        this.restoreCounter = restoreCounter;
    }

    public RestoreCategoryInfo(String categoryName, int categoryCount, String filePath, String folderPath) {
        this(categoryName, categoryCount, filePath, folderPath, 0);
    }

    /**
     * A category restored from settings, with no count.
     */
    public RestoreCategoryInfo(String categoryName, String filePath, String folderPath) {
        this(categoryName, 0, filePath, folderPath, 0);
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public int getRestoreCounter() {
        return restoreCounter;
    }
}
