/*
 * Mutable value holder for one storage entry: a type code, available and occupied space, a number
 * and an id. Both constructors leave _id at 0; only setId assigns it, and no getter reads it back.
 */
package com.vallevel.sync.client.provider;

public class TStorage {
    
    // Attributes

    public int _id;
    public int _type;
    public long _available_space;
    public long _occupied_space;
    public int _number;
    
    
    public TStorage(){
        _type = 0;
        _available_space = 0;
        _occupied_space = 0;
        _number = 0;
        
    }
    
    /**
     * Sets every field except _id, taking them in the order type, available space, occupied space,
     * number.
     */
    public TStorage( int typeNumber, long availableSpace, long occupiedSpace, int number) {
        _type = typeNumber;
        _available_space = availableSpace;
        _occupied_space = occupiedSpace;
        _number = number;
    }


    
    public int getType() {
        return _type;
    }
    
    public void setType(int type) {
        this._type = type;
    }
    
    public long getAvailableSpace() {
        return _available_space;
    }
    
    public void setAvailableSpace(long availableSpace) {
        this._available_space = availableSpace;
    }
    
    public long getOccupiedSpace() {
        return _occupied_space;
    }
    
    public void setOccupiedSpace(long occupiedSpace) {
        this._occupied_space = occupiedSpace;
    }
    
    public int getNumber() {
        return _number;
    }
    
    public void setNumber(int number) {
        this._number = number;
    }
    
    public void setId(int id) {
        this._id = id;
    }


}
