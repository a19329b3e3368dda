package com.minonia.storage.configuration;

/**
 * Settings for the handset file search: the document extensions (comma separated), the download
 * folder, and per content type the include and exclude rule definitions read by
 * ExcludePathsHelper.
 */
public interface PathsConfig {

    String getDocumentFileExtensions();

    String getDownloadFolder();

    String getIncludePathsPictures();

    String getExcludePathsPictures();

    String getIncludePathsVideos();

    String getExcludePathsVideos();

    String getIncludePathsMusic();

    String getExcludePathsMusic();

    String getIncludePathsDocuments();

    String getExcludePathsDocuments();
}
