/*
 * Collects the console helpers and small converters used by a command-line client of a storage
 * array's management API. Most methods read an ObjectBundle snapshot of the array and either
 * search it by comparing raw reference tokens or turn its numeric codes into display strings. The
 * volume-creation methods chain their prompts in a fixed path. getVolumeCandidateRequest asks for
 * drive types through getPhysicalDriveType, getDriveMediaType and getDriveRefs. filterPICandidates
 * then narrows the candidates the array returns, and getVolumeDescriptor turns the chosen
 * candidate into a creation descriptor. Every prompt reads standard input through one shared
 * BufferedReader, and several failure paths end the whole process with System.exit(1) instead of
 * returning.
 */
package com.velvelin.eseries;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.CandidateSelectionType;
import devmgr.versioned.symbol.CandidateSelectionTypeData;
import devmgr.versioned.symbol.ChangeQueryDescriptor;
import devmgr.versioned.symbol.Controller;
import devmgr.versioned.symbol.Drive;
import devmgr.versioned.symbol.DriveMediaType;
import devmgr.versioned.symbol.DriveRef;
import devmgr.versioned.symbol.DriveRefList;
import devmgr.versioned.symbol.FeatureState;
import devmgr.versioned.symbol.IpV4Address;
import devmgr.versioned.symbol.IpV6Address;
import devmgr.versioned.symbol.Location;
import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.PhysicalDriveType;
import devmgr.versioned.symbol.ProcedureTimeout;
import devmgr.versioned.symbol.ProtectionType;
import devmgr.versioned.symbol.SYMbolAPIClientV1;
import devmgr.versioned.symbol.SYMbolAuthGenerator;
import devmgr.versioned.symbol.SYMbolRef;
import devmgr.versioned.symbol.SecurityType;
import devmgr.versioned.symbol.Tray;
import devmgr.versioned.symbol.UnicodeTranslator;
import devmgr.versioned.symbol.UserAssignedLabel;
import devmgr.versioned.symbol.VolumeCandidate;
import devmgr.versioned.symbol.VolumeCandidateRequest;
import devmgr.versioned.symbol.VolumeCreationDescriptor;
import devmgr.versioned.symbol.VolumeGroupRef;
import devmgr.versioned.symbol.VolumeUsageHint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class Utility {

    public static final int RAID10_MINIMUM_DRIVE_COUNT = 4;
    public static final int RAID10 = 10;

    // Standard input for every prompt: one reader, since a reader per prompt may read ahead and keep
    // the answers meant for the prompts after it.
    private static BufferedReader stdin;

    private static BufferedReader stdin() {
        if (stdin == null)
            stdin = new BufferedReader(new InputStreamReader(System.in));
        return stdin;
    }

    // Builds an authentication generator from the array's current config generation and installs it on the client
    public static void setClientPassword(String password, SYMbolAPIClientV1 proxy) throws RPCError, IOException {
        ChangeQueryDescriptor changeQueryDescriptor = new ChangeQueryDescriptor();
        // The last-known config generation and MEL sequence number are set to -1 and the maximum
        // wait to 0 before the change-state query below; only the config generation from its reply
        // is used.
        changeQueryDescriptor.getLastKnown().setConfigGeneration(-1L);
        changeQueryDescriptor.getLastKnown().setLastCriticalMelSeqNumber(-1L);
        changeQueryDescriptor.setMaxWait(0);
        // Each remote call gets its own timeout from ProcedureTimeout just before it runs, so the
        // SA data fetch and the change-state query can use different limits.
        proxy.setTimeout(new ProcedureTimeout().getProcTimeout(43));
        // The generator is keyed on this client's local address and the array's ID, both read
        // through the proxy.
        SYMbolAuthGenerator generator = new SYMbolAuthGenerator(proxy.getLocalAddress(), proxy.getSAData().getSaId());
        proxy.setTimeout(new ProcedureTimeout().getProcTimeout(48));
        long configGeneration = proxy.getChangeState(changeQueryDescriptor).getConfigGeneration();
        // The generator is installed on the proxy only after both the current config generation
        // and the password are set on it.
        generator.setConfigGeneration(configGeneration);
        generator.setPassword(password);
        proxy.setAuthGenerator(generator);
    }

    /**
     * Prints the message prefixed by the current time in Date's default toString form and a " ***
     * " separator.
     */
    public static void showInfo(String infoText) {
        Date testDate = new Date();
        String dateString = testDate.toString();
        System.out.println(dateString + " *** " + infoText);
    }

    /**
     * Compares the two arrays element by element. Arrays of different length are unequal at once,
     * and two empty arrays compare equal. Neither argument may be null, since length is read
     * directly.
     */
    public static boolean rawCompare(byte[] one, byte[] two) {
        if (one.length != two.length) {
            return false;
        } else {
            for (int i = 0; i < one.length; i++) {
                if (one[i] != two[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Renders each byte as exactly two lowercase hex digits through toHex and joins them with
     * dots; for example {0x0A, (byte)0xFF} gives "0a.ff", and an empty array gives an empty
     * string.
     */
    public static String bytesToString(byte[] inBytes) {
        StringBuffer workBuffer = new StringBuffer();
        for (int i = 0; i < inBytes.length; i++) {
            if (i > 0) workBuffer.append('.');
            workBuffer.append(toHex(inBytes[i], 2));
        }
        return workBuffer.toString();
    }


    // Return count of drives that belong to this VolumeGroup
    public static int getDriveCountForVolumeGroup(ObjectBundle obj, VolumeGroupRef volumeGroup) {
        int driveCount = 0;
        Drive[] ds = obj.getDrive();
        for (Drive d : ds) {
            // Tokens are compared by content with Arrays.equals, because two distinct array
            // objects never compare equal with ==.
            if (Arrays.equals(d.getCurrentVolumeGroupRef().getRefToken(), volumeGroup.getRefToken()) == true) {
                driveCount++;
            }
        }
        return driveCount;
    }

    /**
     * Formats value as exactly desiredLength lowercase hex digits. Short strings are left-padded
     * with zeros and long ones keep only their last digits. For example toHex(5, 2) pads "5" to
     * "05". A byte of -1 widens to the int -1, whose hex form "ffffffff" has eight digits, so skip
     * becomes 6 and "ff" is kept.
     */
    private static String toHex(int value, int desiredLength) {
        StringBuffer result = new StringBuffer();
        String n = Integer.toHexString(value);
        while (result.length() + n.length() < desiredLength) {
            result.append('0');
        }
        int skip = 0;
        if (n.length() > desiredLength) {
            skip = n.length() - desiredLength;
        }
        // The loop copies digits starting at index skip until the buffer reaches desiredLength;
        // after the padding step exactly that many digits remain.
        for (int i = 0; result.length() < desiredLength; i++) {
            result.append(n.charAt(skip++));
        }
        return (result.toString());
    }

    /**
     * Linear search for the tray whose reference token equals rawTrayRef by content. Returns null
     * when no tray matches, which getDriveRefs reports as an unknown location.
     */
    public static Tray findTray(ObjectBundle obj, byte[] rawTrayRef) {
        Tray tmpTray;
        Tray[] trays = obj.getTray();
        for (int i = 0; i < trays.length; i++) {
            tmpTray = trays[i];
            if (Utility.rawCompare(tmpTray.getTrayRef().getRefToken(), rawTrayRef) == true) {
                return tmpTray;
            }
        }
        return null;
    }

    /**
     * Each byte is cast straight to a char with no character-set decoding, so one byte always
     * yields one char.
     */
    public static String getString(byte[] in) {
        StringBuffer b = new StringBuffer();
        for (byte c : in) {
            b.append((char) c);
        }
        return b.toString();
    }

    /**
     * Returns -1 for any tray whose type value is not 0x10; getDrawer uses that -1 to leave the
     * drawer out of its text.
     */
    public static int getDrawerLocation(Tray tray, Location location) {
        int drawer = -1;
        int y = location.getLocationPosition();
        if (tray.getType().getValue() == 0x10) {
            // This tray type has drawers of 12 slots each;
            // positions and drawer numbers both start with 1.
            double temp = (y - 1) / 12;
            drawer = (int) (Math.floor(temp) + 1);
        }
        return drawer;
    }

    /**
     * Walks every drive that is available and matches both the physical drive type code and the
     * media type code. It prints where the drive sits and asks on the console whether to use it.
     * Only a "y" or "Y" answer adds its DriveRef, so the result may hold zero refs;
     * getVolumeCandidateRequest treats that as nothing selected.
     */
    public static DriveRefList getDriveRefs(ObjectBundle obj, int phyDriveType, int driveMediaType) {
        String msg = null;
        Vector<DriveRef> vector = new Vector<DriveRef>();
        Tray tray = null;
        Drive[] driveList = obj.getDrive();
        // One reader wraps standard input for the whole loop, so the answers for successive drives
        // come from consecutive lines.
        BufferedReader buffer = stdin();
        for (int i = 0; i < driveList.length; i++) {
            if (driveList[i].getAvailable() == true &&
                    driveList[i].getPhyDriveType().getValue() == phyDriveType &&
                    driveList[i].getDriveMediaType().getValue() == driveMediaType) {
                // Print message describing this drive
                Location driveLoc = driveList[i].getPhysicalLocation();
                // The drive's location parent is resolved to a tray through its raw reference
                // token. The drawer part of the message is added only for trays that have drawers.
                tray = findTray(obj, driveLoc.getLocationParent().getTypedReference().getSymbolRef().getRefToken());
                if (tray != null) {
                    msg = "Drive in tray " + tray.getTrayId() +
                            getDrawer(tray, driveLoc) +
                            ", slot " + driveLoc.getSlot();
                    System.out.println(msg);
                } else {
                    System.out.println("Drive at unknown location.");
                }
                System.out.print("Use this one?  ");

                try {
                    // At end of input readLine returns null, so equalsIgnoreCase throws a
                    // NullPointerException. The broad catch turns that into an exit with status 1,
                    // the same as a read error.
                    if (buffer.readLine().equalsIgnoreCase("y") == true) {
                        vector.addElement(driveList[i].getDriveRef());
                    }
                } catch (Exception e) {
                    System.out.println("Exception caught:  " + e.toString());
                    System.exit(1);
                }
            }

        }
        // The Vector is copied into an array sized to its contents, since DriveRefList takes a
        // plain array.
        DriveRef[] driveRefList = new DriveRef[vector.size()];
        vector.copyInto(driveRefList);
        DriveRefList refList = new DriveRefList();
        refList.setDriveRef(driveRefList);
        return refList;
    }

    /**
     * Returns ", drawer N" for drawer trays and an empty string otherwise, so the result can be
     * concatenated straight into the drive description.
     */
    private static String getDrawer(Tray tray, Location location) {
        String str = "";
        int drawer = getDrawerLocation(tray, location);
        if (drawer != -1)
            str = ", drawer " + Integer.toString(drawer);
        return str;
    }


    /**
     * Prompts once and returns the line exactly as typed, with no trimming. At end of input
     * readLine gives null, which is returned as is; a read error ends the process.
     */
    public static String getArrayPassword() {
        String passwordToReturn = null;
        try {
            BufferedReader buffer = stdin();
            System.out.print("Enter the current password for array:  ");
            passwordToReturn = buffer.readLine();
        } catch (IOException e) {
            System.out.println("Caught exception attempting to read from standard input:");
            e.printStackTrace();
            System.exit(1);
        }
        return (passwordToReturn);
    }

    /**
     * Scans the array's feature states and returns true at the first entry whose ID equals feature
     * and which is enabled. A listed but disabled feature, or one that is absent, gives false.
     */
    public static boolean isPremiumFeatureEnabled(ObjectBundle obj, int feature) {
        boolean featureSet = false;
        FeatureState[] features = obj.getSa().getFeatureState();
        for (FeatureState f : features) {
            if (feature == f.getFeatureId().getValue() && f.getIsEnabled()) {
                featureSet = true;
                break;
            }
        }
        return featureSet;
    }


    /*
        *Description: Get the users choice for creating protection information enabled volumes.
        *The user is only asked if premium feature 22 is enabled.
        *"true"  if answered with "y"/"Y"
        *"false" otherwise.
    */
    public static boolean getUserChoiceForPIEnabledVolume(ObjectBundle obj) {
        String userResponse = "";
        boolean isPI_RequestedVol = false;
        BufferedReader buffer = stdin();
        if (isPremiumFeatureEnabled(obj, 22)) {
            System.out.println("Do you want to create PI(Protection Information) enabled Volume/Volume Group  (Y/N)? ");
            try {
                userResponse = buffer.readLine();
            } catch (IOException e) {
                System.out.println("Caught exception attempting to read from standard input");
                System.exit(1);
            }
            if (userResponse.equalsIgnoreCase("y") == true) {
                isPI_RequestedVol = true;
            }
        }
        return isPI_RequestedVol;
    }

    /*
        *Description: Filter volume candidates by PI capability; when PI is not requested,
        *PI capable candidates are kept only for automatic selection.
    */
    public static Vector<VolumeCandidate> filterPICandidates(VolumeCandidate[] volCandidates, boolean bPI_Enabled) {
        Vector<VolumeCandidate> filteredcandidates = new Vector<VolumeCandidate>();
        boolean bAddCandidate;
        for (VolumeCandidate volCandidate : volCandidates) {
            bAddCandidate = false;
            // A candidate is kept when PI was requested, when it is not PI capable, or when its
            // selection type value is 1, the value getVolumeCandidateRequest names TYPE_AUTO. With
            // PI requested every candidate passes; without it, a PI-capable candidate survives
            // only under automatic selection.
            if (bPI_Enabled || !volCandidate.getProtectionInformationCapabilities().getProtectionInformationCapable() || (volCandidate.getCandidateSelectionType().getValue() == 1)) {
                bAddCandidate = true;
            }

            if (bAddCandidate == true) {
                filteredcandidates.add(volCandidate);
            }
        }
        // An empty result ends the process with status 1, so callers only ever receive a non-empty
        // Vector.
        if (filteredcandidates.size() == 0) {
            System.out.println("Sorry, There are no candidates available with requested configuration for volume creation..");
            System.exit(1);
        }
        return filteredcandidates;
    }

    /*
    * create VolumeCreationDescriptor through Volume Candidate
    * */
    public static VolumeCreationDescriptor getVolumeDescriptor(VolumeCandidate candidate, ObjectBundle obj, boolean bPI_Enabled) {
        BufferedReader buffer = stdin();

        String temp = null;
        UserAssignedLabel label = null;

        // formatWanted and noMapping both start true. Only an explicit "n" or "y" answer below
        // flips them.
        boolean formatWanted = true;
        boolean noMapping = true;

        VolumeUsageHint[] hint = obj.getSa().getUsageHints();
        VolumeCreationDescriptor volDescriptor = new VolumeCreationDescriptor();
        UserAssignedLabel volumeGroupLabel = null;

        volDescriptor.setCandidate(candidate);

        try {
            System.out.println("Enter capacity in bytes between " + 10 * 1024 * 1024 + " and " + candidate.getUsableSize());
            temp = buffer.readLine();

            // new Long parses the line as a decimal long. Input that is not a number throws
            // NumberFormatException, which the IOException handler below does not catch, so it
            // propagates to the caller.
            long usableSize = new Long(temp);
            // Check the boundaries
            if (usableSize < (10 * 1024 * 1024) || usableSize >= candidate.getUsableSize()) {
                usableSize = candidate.getUsableSize();
            }
            volDescriptor.setCapacity(usableSize);

            System.out.print("Enter the volume label:  ");
            temp = buffer.readLine();
            label = new UserAssignedLabel();
            // The typed text is turned into bytes by UnicodeTranslator before being wrapped in a
            // UserAssignedLabel.
            label.setValue(UnicodeTranslator.getBytes(temp));
            volDescriptor.setLabel(label);

            // A volume group label is asked for only for selection type values 2 and 3, the values
            // getVolumeCandidateRequest names TYPE_DDC and TYPE_SDDC; other candidates get no
            // group label.
            if (candidate.getCandidateSelectionType().getValue() == 3 || candidate.getCandidateSelectionType().getValue() == 2) {
                System.out.print("Enter the volume Group label:  ");
                temp = buffer.readLine();
                volumeGroupLabel = new UserAssignedLabel();
                volumeGroupLabel.setValue(UnicodeTranslator.getBytes(temp));
                volDescriptor.setVolumeGroupLabel(volumeGroupLabel);
            }

            Controller[] controllers = obj.getController();
            for (int i = 0; i < controllers.length; i++) {
                // Controllers are listed by array position, each with its reference token rendered
                // by bytesToString, and the number typed next is an index into this same array.
                System.out.println(i + "  " + bytesToString(controllers[i].getControllerRef().getRefToken()));
            }
            System.out.print("Enter index of controller to use:  ");
            temp = buffer.readLine();
            int i = new Integer(temp).intValue();
            // An index outside 0 to length - 1 ends the process; with two controllers only 0 and 1
            // are accepted. A non-numeric entry throws NumberFormatException instead.
            if (i < 0 || i >= controllers.length) {
                System.out.println("Controller selected is outside of range 0 to " + (controllers.length - 1));
                System.exit(1);
            }
            volDescriptor.setManager(controllers[i].getControllerRef());

            System.out.println("What is the intended usage?");
            System.out.println("   [0] File system");
            System.out.println("   [1] Multimedia");
            System.out.println("   [2] Database");
            temp = buffer.readLine();
            int choice = new Integer(temp).intValue();

            // Usage hint values: 3 file system, 1 multimedia, 2 database
            int intendedUseIndex = 2;
            // A choice outside 0 to 2 matches no case and keeps the default of 2.
            switch (choice) {
                case 0:
                    intendedUseIndex = 3;
                    break;
                case 1:
                    intendedUseIndex = 1;
                    break;
                case 2:
                    intendedUseIndex = 2;
                    break;
            }

            // The first usage hint whose value matches supplies both segment size and read-ahead.
            // If none matches, neither is set here.
            for (int j = 0; j < hint.length; j++) {
                if (intendedUseIndex == hint[j].getUsageHint().getValue()) {
                    volDescriptor.setSegmentSize(hint[j].getSegmentSize());
                    volDescriptor.setReadAhead(hint[j].getReadAhead());
                    break;
                }
            }
            System.out.print("Format?  (Y/N): ");
            temp = buffer.readLine();
            // Only "n" or "N" turns formatting off; any other answer, including an empty line,
            // keeps writing zeros.
            if (temp.equalsIgnoreCase("n") == true) {
                formatWanted = false;
            }
            volDescriptor.setWriteZeros(formatWanted);

            System.out.print("Use mapping (default is n)?  (Y/N): ");
            temp = buffer.readLine();
            // Only "y" or "Y" clears noMapping, so setNoMapping receives true for every other
            // answer, matching the prompt's stated default of n.
            if (temp.equalsIgnoreCase("y") == true) {
                noMapping = false;
            }
            volDescriptor.setNoMapping(noMapping);

            //Set protection type for the volume, if PI requested volume
            if ((true == bPI_Enabled) && (true == candidate.getProtectionInformationCapabilities().getProtectionInformationCapable())) {
                volDescriptor.setProtectionType(new ProtectionType(1));
            } else {
                volDescriptor.setProtectionType(new ProtectionType(0));
            }

            return (volDescriptor);
        }
        // If we catch exception, stop...
        catch (IOException e) {
            System.out.println("Error reading from standard input:");
            e.printStackTrace();
            System.exit(1);
        }
        // The normal return is inside the try and the catch ends the process. Java still requires
        // a return here because it cannot see that System.exit does not return.
        return (volDescriptor);
    }

    /**
     * Builds hex text without separators, two lowercase digits per byte, high nibble first.
     * Masking with 0xF0 before the shift keeps sign extension out: byte -1 gives (0xFFFFFFFF &
     * 0xF0) >> 4 = 15, then 15, so {0x0A, (byte)0xFF} becomes "0aff".
     */
    public static String getHexString(byte[] Bytes) {
        byte bVal = 0;
        int result = 0;
        String hexString = "";
        for (int i = 0; i < Bytes.length; i++) {
            bVal = Bytes[i];
            result = (bVal & 0xF0) >> 4;
            hexString += Integer.toString(result, 16);

            result = (bVal & 0x0F);
            hexString += Integer.toString(result, 16);
        }
        return hexString;
    }

    // VersionString format 12.34.56.78.90
    public static String convertToVersionString(byte[] bytes) {
        StringBuffer v = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            long b = bytes[i];
            if (b < 10) {
                v.append("0");
            }
            v.append(b);
            if (i < (bytes.length - 1)) {
                v.append(".");
            }
        }
        return v.toString();
    }


    /*
    * Description: Prompt for the physical drive type to be used for the creation of volume group
    * And return relevant PhysicalDriveType object based on user response.
    * */
    public static PhysicalDriveType getPhysicalDriveType(ObjectBundle obj) throws IOException {
        PhysicalDriveType phyDriveType = null;
        HashMap<Integer, Integer> driveTypeMap = new HashMap<Integer, Integer>();
        Integer phyChoice;
        int choice = 1;
        Integer keyChoice = null;
        BufferedReader buffer = stdin();
        Tray[] trays = obj.getTray();
        System.out.println("\nChoose the Type of Physical drive");
        for (Tray tray : trays) {
            // Every drive technology of every tray is offered, but only once: containsValue skips
            // a type code already numbered. So a tray reporting SAS and SATA followed by a tray
            // reporting SAS gives the menu [1] SAS, [2] SATA.
            for (PhysicalDriveType trayPhyDes : tray.getDriveTechnologies()) {
                phyChoice = new Integer(trayPhyDes.getValue());
                keyChoice = new Integer(choice);
                if (!driveTypeMap.containsValue(phyChoice)) {
                    System.out.println("[" + choice + "] " + getPhysicalDriveTypeString(phyChoice));
                    driveTypeMap.put(keyChoice, phyChoice);
                    choice = choice + 1;
                }
            }
        }
        // With no technology reported, the method returns null without prompting;
        // getVolumeCandidateRequest checks for that null.
        if (driveTypeMap.isEmpty()) {
            System.out.println("Physical Drives not available.");
            return (phyDriveType);
        }
        boolean invalidSelection;
        do {
            invalidSelection = false;
            System.out.print("\nInput Choice: ");
            // The loop repeats until a number from 1 to the menu size is entered. A non-numeric
            // line, or a null line at end of input, throws NumberFormatException out of the
            // method.
            choice = new Integer(buffer.readLine());
            if ((choice < 1) || (choice > driveTypeMap.size())) {
                invalidSelection = true;
                System.out.println("Drive type selection is outside of range. Enter choice again.");
            }
        } while (invalidSelection == true);
        keyChoice = new Integer(choice);
        // Menu numbers are the map keys, so the chosen number maps back to the type code used to
        // build the returned object.
        phyDriveType = new PhysicalDriveType((driveTypeMap.get(keyChoice)).intValue());
        return (phyDriveType);
    }

    /*
 * Description: Prompt for the drive media type to be used for the creation of Volume group
 * And return relevant DriveMediaType object based on user response.
 * */
    public static DriveMediaType getDriveMediaType(ObjectBundle obj) throws IOException {
        DriveMediaType driveMediaType = null;
        HashMap<Integer, Integer> driveMediaMap = new HashMap<Integer, Integer>();
        Integer driveMediaChoice = null;
        int choice = 1;
        Integer keyChoice = null;
        BufferedReader buffer = stdin();
        Drive[] drives = obj.getDrive();
        System.out.println("\nChoose the Type of Drive Media");
        // Media types are collected from every drive in the bundle, available or not, so only
        // media present on some drive are offered, each once through the same containsValue check.
        for (Drive drive : drives) {
            driveMediaChoice = new Integer(drive.getDriveMediaType().getValue());
            keyChoice = new Integer(choice);
            if (!driveMediaMap.containsValue(driveMediaChoice)) {
                System.out.println("[" + choice + "] " + getDriveMediaTypeString(driveMediaChoice));
                driveMediaMap.put(keyChoice, driveMediaChoice);
                choice = choice + 1;
            }
        }
        // Returns null without prompting when the bundle has no drives.
        if (driveMediaMap.isEmpty()) {
            System.out.println("Drive Media Type not available.");
            return (driveMediaType);
        }
        boolean invalidSelection;
        do {
            invalidSelection = false;
            System.out.print("\nInput Choice: ");
            // Same retry rule as the physical drive type menu: out-of-range numbers are asked
            // again, and non-numeric input throws.
            choice = new Integer(buffer.readLine());

            if ((choice < 1) || (choice > driveMediaMap.size())) {
                invalidSelection = true;
                System.out.println("Media type selection is outside of range. Enter choice again.");
            }
        } while (invalidSelection == true);
        keyChoice = new Integer(choice);
        driveMediaType = new DriveMediaType((driveMediaMap.get(keyChoice)).intValue());
        return (driveMediaType);
    }

    /*
   * Description: Method for VolumeCandidate request
   * */
    public static VolumeCandidateRequest getVolumeCandidateRequest(ObjectBundle obj, CandidateSelectionType cst, boolean diskPoolCapable) throws IOException {
        PhysicalDriveType phyDriveType_Des = null;
        DriveMediaType driveMediaType_Des = null;
        VolumeCandidateRequest volCandReq = null;
        DriveRefList volumeCandidates = null;
        // Selection type values handled here: 1 asks nothing, 2 asks for both drive types and then
        // for individual drives, and 3 asks only for the physical type. Any other value prints an
        // error, and the method returns null.
        final int TYPE_AUTO = 1;
        final int TYPE_DDC = 2;
        final int TYPE_SDDC = 3;
        int cstVal = cst.getValue();
        boolean All_Values_Set = true;
        boolean onlyPICapable;
        if (TYPE_DDC == cstVal) {
            phyDriveType_Des = getPhysicalDriveType(obj);
            driveMediaType_Des = getDriveMediaType(obj);
            if ((phyDriveType_Des != null) && (driveMediaType_Des != null)) {
                // For type 2 the chosen drives come from getDriveRefs, which lists only available
                // drives of both chosen types.
                volumeCandidates = getDriveRefs(obj, phyDriveType_Des.getValue(), driveMediaType_Des.getValue());

                // An empty selection clears All_Values_Set, so no request is built and null is
                // returned.
                if ((volumeCandidates.getDriveRef()).length == 0) {
                    System.out.println("\nEither Drives not available or Drives not selected by user");
                    All_Values_Set = false;
                }
            } else {
                All_Values_Set = false;
            }
        } else if (TYPE_SDDC == cstVal) {
            phyDriveType_Des = getPhysicalDriveType(obj);
            if (phyDriveType_Des == null) {
                All_Values_Set = false;
            }
            // A type code of 0 is passed for each value the user is not asked for on this path.
            driveMediaType_Des = new DriveMediaType(0);
        } else if (TYPE_AUTO == cstVal) {
            phyDriveType_Des = new PhysicalDriveType(0);
            driveMediaType_Des = new DriveMediaType(0);
        } else {
            System.out.println("\nInvalid Candidate Selection Type provided");
            All_Values_Set = false;
        }
        // The question asked next is the data assurance one, not the PI one, although both check
        // the same premium feature 22.
        if (All_Values_Set) {
            //Get the user response for data assurance enabled volume groups
            onlyPICapable = getUserChoiceForDataAssuranceEnabledVolume(obj);

            CandidateSelectionTypeData candSelTypeDesc = new CandidateSelectionTypeData();
            candSelTypeDesc.setCandidateSelectionType(cst);
            // A drive list is attached only when one was built, which happens only on the type 2
            // path.
            if (volumeCandidates != null) {
                candSelTypeDesc.setDriveRefList(volumeCandidates);
            }
            //Update the volume candidate request parameters with drive media type, physical drive type,
            //security and data assurance enabled option.
            volCandReq = new VolumeCandidateRequest();
            // The security type and the preallocation flag are fixed here and are never asked of
            // the user.
            volCandReq.setSecurityType(new SecurityType(1));
            volCandReq.setCandidateSelectionType(candSelTypeDesc);
            volCandReq.setPhyDriveType(phyDriveType_Des);
            volCandReq.setDriveMediaType(driveMediaType_Des);
            volCandReq.setOnlyProtectionInformationCapable(onlyPICapable);
            volCandReq.setDssPreallocEnabled(false);

            // The two branches set the request type value and the RAID level value as a pair. A
            // disk-pool-capable caller gets type 2 with RAID level value 7 and a reserved drive
            // count of 65535; any other caller gets type 1 with RAID level value -1.
            if (true == diskPoolCapable) {
                volCandReq.getVolumeCandidateRequestData().getType().setValue(2);
                volCandReq.getVolumeCandidateRequestData().getDiskPoolVolumeCandidateRequestData().setReconstructionReservedDriveCount(65535);
                volCandReq.getRaidLevel().setValue(7);
            } else {
                volCandReq.getVolumeCandidateRequestData().getType().setValue(1);
                volCandReq.getRaidLevel().setValue(-1);
            }
        }
        // Null whenever All_Values_Set was cleared or the selection type was not recognized.
        return volCandReq;
    }

    /*
* Description: Decides result description from result code
* */

    public static void scanReturnCode(int resultCode) {
        // Only codes 1, 4, 29 and 30 get their own message; every other code prints the generic
        // failure text.
        switch (resultCode) {
            case 1:
                System.out.println("Operation Completed Successfully");
                break;
            case 4:
                System.out.println("Illegal argument is Passed");
                break;
            case 29:
                System.out.println("Authentication data is Incorrect");
                break;
            case 30:
                System.out.println("Password is Invalid");
                break;
            default:
                System.out.println("Operation Failed");
        }
    }

    /*
	* Description: Returns drive type string from Drive type int value
	* */
    public static String getPhysicalDriveTypeString(int phyDriveType) {
        // Unknown codes map to "INVALID" rather than null, so the result is never null.
        String phyDrive = "";
        switch (phyDriveType) {
            case 2:
                phyDrive = "FIBRE";
                break;

            case 4:
                phyDrive = "PATA";
                break;

            case 3:
                phyDrive = "SATA";
                break;

            case 1:
                phyDrive = "SCSI";
                break;

            case 5:
                phyDrive = "FIBRE520B";
                break;

            case 6:
                phyDrive = "SAS";
                break;

            default:
                phyDrive = "INVALID";
        }
        return phyDrive;
    }

    /*
    * Description: Checks if volume candidate is security capable or not
    * */
    public static boolean isVolumeCandidateSecurityCapable(VolumeCandidate volCand, ObjectBundle obj) {
        // Drives are checked only when the candidate's security type value is 1; otherwise the
        // candidate counts as capable. Each candidate drive is matched by token to a drive in the
        // bundle, and the first matched drive that is not FDE capable makes the method return
        // false. A candidate drive with no match in the bundle is not checked.
        boolean bFDECapableVol = true;
        if (volCand.getSecurityType().getValue() == 1) {
            DriveRef[] volCandDrives = volCand.getDriveRefList().getDriveRef();
            Drive[] drives = obj.getDrive();
            for (DriveRef drive : volCandDrives) {
                for (Drive fdeDrive : drives) {
                    if (Arrays.equals(fdeDrive.getDriveRef().getRefToken(), drive.getRefToken()) == true) {
                        if (!fdeDrive.getFdeCapable()) {
                            return false;
                        }
                        // The break stops searching the bundle once this candidate drive is found
                        // and moves on to the next candidate drive.
                        break;
                    }
                }
            }
        }
        return bFDECapableVol;
    }

    /*
    * Description: Returns drive mediaType string from Drive MediaType int value
    * */
    public static String getDriveMediaTypeString(int driveMediaType) {
        // Only codes 2 and 3 are named; every other code, including the 0 that
        // getVolumeCandidateRequest sends, reads "UNKNOWN".
        String driveMediaTypeStr = null;
        switch (driveMediaType) {
            case 2:
                driveMediaTypeStr = "HDD";
                break;

            case 3:
                driveMediaTypeStr = "SSD";
                break;

            default:
                driveMediaTypeStr = "UNKNOWN";
        }
        return driveMediaTypeStr;
    }


    /*
       * Description: Returns volume group state string from Volume group state int value
       * */
    public static String getVolumeGroupStateString(int volumeGroupState) {
        // Each listed code maps to one state name, and any unlisted code reads "UNKNOWN". The
        // cases are not in numeric order, so 4 is COMPLETE and 1 is CONTINGENT.
        String volumeGroupStateStr = null;
        switch (volumeGroupState) {
            case 4:
                volumeGroupStateStr = "COMPLETE";
                break;

            case 1:
                volumeGroupStateStr = "CONTINGENT";
                break;

            case 2:
                volumeGroupStateStr = "EXPORTED";
                break;

            case 3:
                volumeGroupStateStr = "FORCED";
                break;

            case 5:
                volumeGroupStateStr = "PARTIAL";
                break;

            case 6:
                volumeGroupStateStr = "INCOMPLETE";
                break;

            case 7:
                volumeGroupStateStr = "MISSING";
                break;

            default:
                volumeGroupStateStr = "UNKNOWN";
        }
        return volumeGroupStateStr;
    }

    /*
       * Description: Returns diskpool utilization string from diskpool state DiskPoolUtilizationState int value
       * */
    public static String getDiskPoolUtilizationStateString(int diskPoolUtilizationState) {
        // Codes 1 to 3 map to names, and any other code reads "INVALID".
        String diskPoolStateStr = null;

        switch (diskPoolUtilizationState) {
            case 1:
                diskPoolStateStr = "OPTIMAL";
                break;

            case 2:
                diskPoolStateStr = "WARNING";
                break;

            case 3:
                diskPoolStateStr = "CRITICAL";
                break;

            default:
                diskPoolStateStr = "INVALID";
        }
        return diskPoolStateStr;
    }

    /*
     *Description: Get the users choice for creating data assurance(DA) enabled volumes/volume groups.
     *The user is only asked if premium feature 22 is enabled.
     *"true"  if answered with "y"/"Y"
     *"false" otherwise.
 */
    public static boolean getUserChoiceForDataAssuranceEnabledVolume(ObjectBundle obj) {
        // Handles the prompt and answer the same way as getUserChoiceForPIEnabledVolume, but with
        // data assurance wording and print instead of println, so the answer is typed on the
        // prompt's own line.
        String userResponse = "";
        boolean isDA_RequestedVol = false;
        BufferedReader buffer = stdin();
        if (isPremiumFeatureEnabled(obj, 22)) {
            System.out.print("Do you want to create DA(Data Assurance) enabled Volume/Volume Group(Y/N)? ");
            try {
                userResponse = buffer.readLine();
            } catch (IOException e) {
                System.out.println("Caught exception attempting to read from standard input" );
                System.exit(1);
            }
            if (userResponse.equalsIgnoreCase("y") == true) {
                isDA_RequestedVol = true;
            }
        }
        return isDA_RequestedVol;
    }


    // The following methods are to convert the byte array type defined by
    // SYMbol of IP address that is of IPv4 and IPv6, to the corresponding
    // Java Inet4Address and Inet6Address.
    public static Inet4Address getJavaIPv4Address(IpV4Address address) {
        return (getJavaIPv4Address(address.getValue()));
    }

    /**
     * InetAddress.getByAddress throws UnknownHostException for an array whose length is neither 4
     * nor 16. This method catches it, prints the error and returns null instead of throwing.
     */
    public static Inet4Address getJavaIPv4Address(byte[] address) {
        Inet4Address newAddress = null;
        try {
            newAddress = (Inet4Address) InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            System.out.println("Could not convert byte array to Java Inet4Address: " + e.toString());
        }
        return (newAddress);
    }

    public static Inet6Address getJavaIPv6Address(IpV6Address address) {
        return (getJavaIPv6Address(address.getValue()));
    }

    /**
     * As with the IPv4 version, an array of illegal length prints the error and yields null.
     */
    public static Inet6Address getJavaIPv6Address(byte[] address) {
        Inet6Address newAddress = null;
        try {
            newAddress = (Inet6Address) InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            System.out.println("Could not convert byte array to Java Inet6Address: " + e.toString());
        }
        return (newAddress);
    }

    /**
     * Returns the index in obj.getVolume() of the volume whose reference token equals ref's by
     * content. When no volume matches, it also returns 0, the index of the first volume.
     */
    public static int getVolumeForVolumeRef(ObjectBundle obj, SYMbolRef ref) {
        for (int i = 0; i < obj.getVolume().length; i++) {
            if (Utility.rawCompare(obj.getVolume()[i].getVolumeRef().getRefToken(), ref.getRefToken())) {
                return i;
            }
        }
        return 0;
    }
}
