/*
 * Stores and loads the per-position EPG parameters and manages the four table objects as one list.
 * createDBInstance fills the static list; initDatabase and setupDatabase then call init and
 * setupDB on each entry in list order. Because both loops iterate that list, they do nothing until
 * createDBInstance has run. loadAllEPGParams pushes stored or default parameters for the four
 * positions into the BNSBodyData singleton, and updateComponentReplacement writes a leg's lower
 * and upper parameters back into EPGParams.
 */
package telverio.com.telverio.model.Database;

import telverio.com.telverio.database.ISQLiteMappDatabse;
import telverio.com.telverio.model.BNSBodyData;
import telverio.com.telverio.model.BNSLegData;
import telverio.com.telverio.model.Enums;

import java.util.ArrayList;

// This class is used to manage all BNS databases.
public class BNSDatabaseController {

    /**
     * Shared by every static method here; each createDBInstance call appends the four singletons
     * again.
     */
    private static ArrayList<ISQLiteMappDatabse> dbArray = new ArrayList<ISQLiteMappDatabse>();

    public static void createDBInstance() {

        // Create instance of each table
        dbArray.add(DailyLogRecords.getInstance());
        dbArray.add(SystemSettings.getInstance());
        dbArray.add(EPGData.getInstance());
        dbArray.add(EPGParams.getInstance());
    }

    // Initialize Database.
    public static void initDatabase() {
        // Calls init on each table in the order they were added.
        for (int i = 0; i < dbArray.size(); i++) {
            dbArray.get(i).init();
        }
    }

    public static void setupDatabase() {
        // Gives each table its database helper; the static query methods of the tables dereference
        // that helper.
        for (int i = 0; i < dbArray.size(); i++) {
            dbArray.get(i).setupDB();
        }
    }

    // Load EPG Params for all positions into the BNS Body
    public static void loadAllEPGParams()
    {
        loadOneEPGParams(Enums.EpgPositionType.LowerRight);
        loadOneEPGParams(Enums.EpgPositionType.UpperRight);
        loadOneEPGParams(Enums.EpgPositionType.LowerLeft);
        loadOneEPGParams(Enums.EpgPositionType.UpperLeft);
    }

    // Load EPG Params for perticular postion
    public static void loadOneEPGParams(Enums.EpgPositionType epgPositionType){
        BNSBodyData bnsBodyData = BNSBodyData.getSingleton();
        // The enum ordinal is the row key, so reordering EpgPositionType constants would map
        // stored rows to different positions.
        EPGParams epgRecord = EPGParams.fetchRecord(epgPositionType.ordinal());

        if (epgRecord==null){
            // No stored record: fall back to default settings
            bnsBodyData.setDefaultEPGParams(epgPositionType);

        }else{
            bnsBodyData.setEPGParams(epgRecord, epgPositionType);
        }
    }

    /**
     * Any legType other than LEFT_LEG is written to the two right-side positions.
     */
    public static void updateComponentReplacement(BNSLegData bnsLegData, Enums.LegType legType) {

        Enums.EpgPositionType epgPositionType;
        if (legType == Enums.LegType.LEFT_LEG) {
            epgPositionType = Enums.EpgPositionType.LowerLeft;
            // getEPGParams(false) gives the lower position's parameters and getEPGParams(true)
            // gives the upper, on both branches.
            EPGParams.insertOrUpdateRecord(bnsLegData.getEPGParams(false), epgPositionType.ordinal());
            epgPositionType = Enums.EpgPositionType.UpperLeft;
            EPGParams.insertOrUpdateRecord(bnsLegData.getEPGParams(true), epgPositionType.ordinal());
        } else {
            epgPositionType = Enums.EpgPositionType.LowerRight;
            EPGParams.insertOrUpdateRecord(bnsLegData.getEPGParams(false), epgPositionType.ordinal());
            epgPositionType = Enums.EpgPositionType.UpperRight;
            EPGParams.insertOrUpdateRecord(bnsLegData.getEPGParams(true), epgPositionType.ordinal());
        }
    }
}
