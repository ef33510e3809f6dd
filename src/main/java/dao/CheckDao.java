/*
 * Declares the lookups and insert for Check records, keyed by checkId, protocolId and checkDate.
 */
package dao;

import com.PRIDATIA.SMPos.database.model.Check;

import java.util.List;

public interface CheckDao {

    Check findById(String checkId);

    List findByProtocolId(int protocolId);

    List findByProtocolIdAndDate(int protocolId, long checkDate);

    void insert(Check check);
}
