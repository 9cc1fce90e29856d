package com.alrato.changdu.db;

import static org.junit.Assert.assertEquals;

import com.alrato.changdu.core.model.record.BusLineInfo;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.core.model.record.StationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/** Stations stored per line are found again by line code and direction, as the ticket screens query them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StationTableTest {

    @Test
    public void stationsOfOneLineAndDirectionAndSaleColumnsReadBack() throws Exception {
        MyDataBaseHelper.init(RuntimeEnvironment.getApplication());
        BusLineInfo line = new BusLineInfo("0000000012", "Line 12", false);
        new DaoUtils<>(MyDataBaseHelper.getSingleton(), BusLineInfo.class).insertData(line);
        ArrayList<StationInfo> stations = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            StationInfo s = new StationInfo();
            s.setName("S" + i);
            s.setIndex(i + 1);
            s.setDirection(i == 2 ? 1 : 0);
            s.setLineId(line);
            stations.add(s);
        }
        DaoUtils<StationInfo> dao = new DaoUtils<>(MyDataBaseHelper.getSingleton(), StationInfo.class);
        dao.cleanTable("table_station");
        dao.insertData(stations);

        Map<String, Object> clause = new HashMap<>();
        clause.put("lineId_code", "0000000012");
        clause.put("direction", 0);
        List<StationInfo> up = dao.getDataEqByClause(clause);

        assertEquals(2, up.size());
        assertEquals(2, up.get(1).getIndex());

        BuyTicketRecord sale = new BuyTicketRecord();
        sale.batchNo = "000042";
        sale.boardLine = "0000000012";
        DaoUtils<BuyTicketRecord> sales = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BuyTicketRecord.class);
        sales.insertData(sale);
        Map<String, Object> batch = new HashMap<>();
        batch.put("batchNo", "000042");
        assertEquals("0000000012", sales.getDataEqByClause(batch).get(0).boardLine);
    }
}
