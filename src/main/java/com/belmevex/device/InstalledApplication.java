/*
 * Turns the PackageManager's installed-package list into serializable records and compares two
 * such lists. getInstalledApplications keeps packages that have a versionName, or every package
 * when rawPackages is set. It then drops those whose label fails to load or is blank, and fills
 * name, vendor, version, package id and, from API 9, the first install date. compare treats two
 * lists as equal when they are the same size and each entry of the first has an entry in the
 * second with the same ProductId and Name.
 */
package com.belmevex.device;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belmevex.application.common.JsonSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Class InstalledApplication.
 */
public class InstalledApplication extends JsonSerializable {

    /**
     * The Name.
     */
    public String Name;

    /**
     * The Vendor.
     */
    public String Vendor;

    /**
     * The Version.
     */
    public String Version;

    /**
     * The Product id.
     */
    public String ProductId;

    /**
     * The Install date.
     */
    public String InstallDate;

    /**
     * Sets the install date.
     *
     * @param InstallDate the new install date
     */
    public void SetInstallDate(Date InstallDate) {
        // dateToJson is inherited from JsonSerializable.
        this.InstallDate = dateToJson(InstallDate);
    }

    /**
     * Gets the installed applications.
     *
     * @param context the context
     * @param rawPackages the raw packages
     * @return the installed applications
     */
    public static ArrayList<InstalledApplication> getInstalledApplications(Context context, boolean rawPackages) {

        ArrayList<InstalledApplication> list = new ArrayList<>();
        // Flags of 0 request only the basic PackageInfo fields.
        List<PackageInfo> l_packages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < l_packages.size(); i++) {
            PackageInfo l_appInfo = l_packages.get(i);
            // Unless rawPackages is set, packages without a versionName are skipped.
            if (rawPackages || l_appInfo.versionName != null)
            {
                String l_app_name = null;
                try {
                    l_app_name = l_appInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                } catch (Exception ex) {
                }
                // A label that throws, is null or is only whitespace excludes the package.
                if (l_app_name == null || l_app_name.trim().length() == 0) {
                    continue;
                }
                InstalledApplication l_installedApp = new InstalledApplication();
                l_installedApp.Name = l_app_name;
                // Vendor is taken from applicationInfo.name, which can be null.
                l_installedApp.Vendor = l_appInfo.applicationInfo.name;
                l_installedApp.Version = l_appInfo.versionName;
                l_installedApp.ProductId = l_appInfo.packageName;
                // firstInstallTime exists from API 9; below that, InstallDate stays null.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                    l_installedApp.SetInstallDate(new Date(l_appInfo.firstInstallTime));
                }
                list.add(l_installedApp);
            }

        }
        return list;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("Name: %s Vendor: %s Version: %s Date: %s Id: %s", Name, Vendor, Version, InstallDate, ProductId);
    }

    /**
     * Compare.
     *
     * @param list1 the list1
     * @param list2 the list2
     * @return true, if successful
     */
    public static boolean compare(List<InstalledApplication> list1, List<InstalledApplication> list2) {
        // The same reference, including two nulls, counts as equal.
        if (list1 == list2) {
            return true;
        }
        if (list1 == null || list2 == null) {
            return false;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        // Matches are not consumed, so [A, A] against [A, B] returns true. Version and InstallDate
        // are not compared, and the cost is list1 size times list2 size.
        for (InstalledApplication installedApp : list1) {
            boolean found = false;
            for (InstalledApplication app : list2) {
                if (compare(installedApp.ProductId, app.ProductId) && compare(installedApp.Name, app.Name)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compare.
     *
     * @param string1 the string1
     * @param string2 the string2
     * @return true, if successful
     */
    private static boolean compare(String string1, String string2) {
        // Null-safe and case-sensitive, unlike the case-insensitive string check in DeviceData.
        if (string1 == null) {
            return string2 == null;
        }
        return string1.equals(string2);
    }

}
