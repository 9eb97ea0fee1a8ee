/*
 * Copies fields between the SDK's internal record types and the public EZ bean types, with one
 * static method per pair of types that writes into a caller-supplied target instead of returning a
 * new object. Time values change form on the way: string times become calendars through the Utils
 * convert14Calender and convert16Calender helpers, and calendars become 14-digit yyyyMMddHHmmss
 * strings. Numeric fields of square data arrive as strings and are parsed. The methods share no
 * state, so they can be called in any order.
 */
package com.videogo.util;

import com.hik.CASClient.ST_FINDFILE_V17;
import com.videogo.camera.CameraInfoEx;
import com.videogo.device.DeviceInfoEx;
import com.videogo.openapi.EZFavoriteSquareVideo;
import com.videogo.openapi.EZSquareChannel;
import com.videogo.openapi.EZSquareVideo;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.bean.resp.CameraInfo;
import com.videogo.openapi.bean.resp.SquareColumnInfo;
import com.videogo.openapi.bean.resp.SquareVideoInfo;
import com.videogo.remoteplayback.CloudFileEx;
import com.videogo.remoteplayback.RemoteFileInfo;

import java.text.SimpleDateFormat;

public class EZOpenSDKConvertUtil {

    /**
      * convertST_FINDFILE_V17_to_EZDeviceFile
      *@param file {@link EZDeviceRecordFile}
      *@param findFile {@link ST_FINDFILE_V17}
      */
    public static void convert_ST_FINDFILE_V17_to_EZDeviceFile(
            EZDeviceRecordFile file, ST_FINDFILE_V17 findFile) {
        // Neither argument is null-checked, so a null file or findFile throws
        // NullPointerException. Only the start and stop times are set on the target.
        file.setStartTime(Utils.convert16Calender(findFile.szStartTime));
        file.setStopTime(Utils.convert16Calender(findFile.szStopTime));
    }

    /**
      * convertDeviceInfoEx2EZDeviceInfo
      *@param info {@link EZDeviceInfo}
      *@param deviceInfoEx {@link DeviceInfoEx}
      */
    public static void convertDeviceInfoEx2EZDeviceInfo(EZDeviceInfo info, DeviceInfoEx deviceInfoEx) {
        if(info != null && deviceInfoEx == null) return;
    }

    /**
      * convertCameraInfoEx2EZCameraInfo
      *@param info {@link EZCameraInfo}
      *@param cameraInfoEx {@link CameraInfoEx}
      */
    public static void convertCameraInfoEx2EZCameraInfo(EZCameraInfo info, CameraInfoEx cameraInfoEx) {
        if(info != null && cameraInfoEx == null) return;
    }

    /**
      * convertCameraInfo2EZCameraInfo
      *@param info {@link EZCameraInfo}
      *@param cameraInfo {@link CameraInfo}
      */
    public static void convertCameraInfo2EZCameraInfo(EZCameraInfo info, CameraInfo cameraInfo) {
        if(info != null && cameraInfo == null) return;
    }

    /**
      * convertCloudFileEx2EZCloudFile
      *@param file {@link EZCloudRecordFile}
      *@param cloudFileEx {@link CloudFileEx}
      */
    public static void convertCloudFileEx2EZCloudFile(EZCloudRecordFile file, CloudFileEx cloudFileEx) {
        // Fields are copied one to one, except that the key checksum becomes the encryption field.
        // Both times are parsed with the 14-character helper, the counterpart of the format
        // written by convertEZCloudFile2CloudFileEx.
        file.setCoverPic(cloudFileEx.getCoverPic());
        file.setDownloadPath(cloudFileEx.getDownloadPath());
        file.setFileId(cloudFileEx.getFileId());
        file.setEncryption(cloudFileEx.getKeyChecksum());
        file.setStartTime(Utils.convert14Calender(cloudFileEx.getStartTime()));
        file.setStopTime(Utils.convert14Calender(cloudFileEx.getStopTime()));
    }

    /**
      * convertEZCloudFile2CloudFileEx
      *@param cloudFileEx {@link CloudFileEx}
      *@param file {@link EZCloudRecordFile}
      */
    public static void convertEZCloudFile2CloudFileEx(CloudFileEx cloudFileEx, EZCloudRecordFile file) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. Its
        // pattern yields 14 digits: a four-digit year, then two digits each for month, day,
        // 24-hour hour, minute and second.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Both strings are built before any setter runs. A null start or stop calendar therefore
        // throws NullPointerException while cloudFileEx is still unchanged.
        String startTime = format.format(file.getStartTime().getTime());
        String stopTime = format.format(file.getStopTime().getTime());

        cloudFileEx.setCoverPic(file.getCoverPic());
        cloudFileEx.setDownloadPath(file.getDownloadPath());
        cloudFileEx.setFileId(file.getFileId());
        cloudFileEx.setKeyChecksum(file.getEncryption());
        cloudFileEx.setStartTime(startTime);
        cloudFileEx.setStopTime(stopTime);
    }

    /**
      * convertSquareColumnInfo2EZSquareChannel
      *@param channel {@link EZSquareChannel}
      *@param squareColumnInfo {@link SquareColumnInfo}
      */
    public static void convertSquareColumnInfo2EZSquareChannel(EZSquareChannel channel, SquareColumnInfo squareColumnInfo) {
        // A null on either side makes the method return quietly and leave channel unchanged.
        if(channel == null || squareColumnInfo == null) return;

        // Channel level and code arrive as strings, for example "3" becomes 3. A non-numeric or
        // null string throws NumberFormatException. Both values are parsed before any setter runs,
        // so a failure leaves channel unchanged.
        int level = Integer.parseInt(squareColumnInfo.getChannelLevel());
        int id = Integer.parseInt(squareColumnInfo.getChannelCode());

        channel.setChannelLevel(level);
        channel.setChannelId(id);
        channel.setChannelName(squareColumnInfo.getChannelName());
    }

    /**
      * convertSquareVideoInfo2EZFavoriteSquareVideo
      *@param sv {@link EZFavoriteSquareVideo}
      *@param si {@link SquareVideoInfo}
      */
    public static void convertSquareVideoInfo2EZFavoriteSquareVideo(EZFavoriteSquareVideo sv, SquareVideoInfo si) {
        if(sv == null || si == null) return;

        // Zero stays as the coordinate whenever parsing fails. Each coordinate has its own try
        // block, so a value such as "abc" for latitude still lets longitude be parsed.
        double latitude = 0, longitude = 0;
        int favoriteCount = 0;
        try {
            // The catch takes any Exception, so both a malformed string and a null string are
            // logged, and latitude keeps its default.
            latitude = Double.parseDouble(si.getLatitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            longitude = Double.parseDouble(si.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The favorite count has no try block. A bad value throws NumberFormatException out of the
        // method before any field of sv is written.
        favoriteCount = Integer.parseInt(si.getFavoriteCount());

        sv.setSquareId(si.getSquareId());
        sv.setSquareTitle(si.getTitle());
        sv.setSquarePlayUrl(si.getPlayUrl());
        sv.setSquareCoverUrl(si.getCoverUrl());
        sv.setSquareAddress(si.getAddress());
        sv.setSquareLatitude(latitude);
        sv.setSquareLongitude(longitude);
        sv.setSquareLikeCount(si.getLikeCount());
        sv.setSquareFavoriteCount(favoriteCount);
        sv.setSquareCommentCount(si.getCommentCount());
        sv.setSquareViewedCount(si.getViewedCount());
        sv.setFavoriteId(si.getFavoriteId());
        // The favorite time is always cleared here rather than copied, whatever sv held before.
        // The favorite id still comes from si.
        sv.setFavoriteTime(null);
    }

    /**
     * convertSquareVideoInfo2EZSquareVideo
     *@param sv {@link EZSquareVideo}
     *@param si {@link SquareVideoInfo}
     */
    public static void convertSquareVideoInfo2EZSquareVideo(EZSquareVideo sv, SquareVideoInfo si) {
        // Follows the same parsing rules as the favorite variant above. It only sets the shared
        // square fields and touches no favorite id or time.
        if(sv == null || si == null) return;

        double latitude = 0, longitude = 0;
        int favoriteCount = 0;
        try {
            latitude = Double.parseDouble(si.getLatitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            longitude = Double.parseDouble(si.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As in the favorite variant, a malformed favorite count propagates NumberFormatException
        // before sv is modified.
        favoriteCount = Integer.parseInt(si.getFavoriteCount());

        sv.setSquareId(si.getSquareId());
        sv.setSquareTitle(si.getTitle());
        sv.setSquarePlayUrl(si.getPlayUrl());
        sv.setSquareCoverUrl(si.getCoverUrl());
        sv.setSquareAddress(si.getAddress());
        sv.setSquareLatitude(latitude);
        sv.setSquareLongitude(longitude);
        sv.setSquareLikeCount(si.getLikeCount());
        sv.setSquareFavoriteCount(favoriteCount);
        sv.setSquareCommentCount(si.getCommentCount());
        sv.setSquareViewedCount(si.getViewedCount());
    }

    /**
      * convertEZDeviceRecordFile2RemoteFileInfo
      *@param info {@link RemoteFileInfo}
      *@param file {@link EZDeviceRecordFile}
      */
    public static void convertEZDeviceRecordFile2RemoteFileInfo(RemoteFileInfo info, EZDeviceRecordFile file) {
        // Only start and stop times are transferred, and they are passed exactly as the getters
        // return them. Neither argument is null-checked.
        info.setStartTime(file.getStartTime());
        info.setStopTime(file.getStopTime());
    }
}
