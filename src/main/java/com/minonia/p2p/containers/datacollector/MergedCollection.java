/*
 * Pairs the source and target sides of one session and presents them together. normalize makes
 * both sides agree on session id and operator code and stamps each with its origin. The list
 * getters return the source record first and the target second, except getPages, which puts target
 * pages first. getNps gathers every table's field maps into one map keyed by table name,
 * flattening contents, errors, pages and page interactions from both sides.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MergedCollection implements IDataCollectionConstants {

    /**
     * Both sides are fixed at construction. clear and normalize change their contents but never
     * replace them.
     */
    final DataCollection source;
    final DataCollection target;

    public MergedCollection(DataCollection source, DataCollection target) {
        this.source = source;
        this.target = target;
    }

    public MergedCollection(JSONObject jSource, JSONObject jTarget) throws JSONException {
        this.source = new DataCollection(jSource);
        this.target = new DataCollection(jTarget);
    }

    /**
     * Used when only the target's data is available, so the source starts as an empty
     * DataCollection.
     */
    public MergedCollection(JSONObject jTarget) throws JSONException {
        this.source = new DataCollection();
        this.target = new DataCollection(jTarget);
    }

    public MergedCollection(DataCollection target) {
        this.source = new DataCollection();
        this.target = target;
    }

    public String getSessionId(){
        // The source id wins whenever it is non-empty. For a source id of "" and a target id of
        // "abc", the result is "abc".
        return source.getSessionId().length() > 0 ? source.getSessionId() : target.getSessionId();
    }

    public void clear() {
        source.clear();
        target.clear();
    }

    public DataCollection getSource() {
        return source;
    }

    public DataCollection getTarget() {
        return target;
    }

    public void normalize() {
        // The order of these two calls is harmless. After the first call the source holds the
        // chosen id, so getSessionId returns that same id for the target.
        setSessionId(getSessionId(), source);
        setSessionId(getSessionId(), target);

        // Unlike the session id, the operator code prefers the target side and falls back to the
        // source.
        String opCo = target.getOpCo().length() > 0 ? target.getOpCo() : source.getOpCo();
        setOpCo(opCo, source);
        setOpCo(opCo, target);
        // Origins are overwritten unconditionally, so any origin either side carried before is
        // replaced.
        setOrigin(TARGET, target);
        setOrigin(SOURCE, source);
    }

    void setSessionId(String sessionId, DataCollection dc) {
        dc.setSessionId(sessionId);
    }

    void setOrigin(String origin, DataCollection dc) {
        dc.setOrigin(origin);
    }

    void setOpCo(String opCo, DataCollection dc){
        dc.setOpCo(opCo);
    }

    public List<Page> getPages(){
        ArrayList<Page> pages = new ArrayList<>();
        // Target pages come before source pages, the reverse of getNps. Order within each side
        // follows the pages map's iteration order.
        for(Map.Entry<String, Page> p : target.getPages().getPages().entrySet()){
            pages.add(p.getValue());
        }

        for(Map.Entry<String, Page> p : source.getPages().getPages().entrySet()){
            pages.add(p.getValue());
        }
        return pages;
    }

    public List<Device> getDevices(){
        // Arrays.asList returns a fixed-size list with the source at index 0 and the target at
        // index 1. Adding or removing elements throws UnsupportedOperationException.
        return Arrays.asList(source.getDevice(), target.getDevice());
    }

    public List<Application> getApplications(){
        return Arrays.asList(source.getApplication(), target.getApplication());
    }

    public List<Account> getAccounts(){
        return Arrays.asList(source.getAccount(), target.getAccount());
    }

    public List<Networking> getNetworking(){
        return Arrays.asList(source.getNetworking(), target.getNetworking());
    }

    public Map<String, List<Map<String, String>>> getNps(){
        HashMap<String, List<Map<String, String>>> nps = new HashMap<>();
        nps.put(TABLE_ACCOUNT, addNps(source.getAccount(), target.getAccount()));
        nps.put(TABLE_APPLICATION, addNps(source.getApplication(), target.getApplication()));
        nps.put(TABLE_DEVICE, addNps(source.getDevice(), target.getDevice()));
        nps.put(TABLE_NETWORKING, addNps(source.getNetworking(), target.getNetworking()));
        nps.put(TABLE_FEEDBACK, addNps(source.getFeedback(), target.getFeedback()));
        addPages(nps, source.getPages(), target.getPages());
        addContent(nps, source.getContents().getContents(), target.getContents().getContents());
        addErrors(nps, source.getErrors(), target.getErrors());
        nps.put(TABLE_FUNCTIONAL_DURATION, addNps(source.getFunctionalDuration(), target.getFunctionalDuration()));
        // Adding OTG Details
        if (DataCollection.enableOTG) {
        nps.put(TABLE_OTG, addNps(source.getOTG(), target.getOTG()));
        }
        return nps;
    }

    /**
     * Returns a two-element list with the source data at index 0 and the target at index 1,
     * matching the getDevices ordering.
     */
    List<Map<String, String>> addNps(Base sourceParam, Base targetParam){
        List<Map<String, String>> list = new ArrayList<>();
        list.add(sourceParam.getData());
        list.add(targetParam.getData());
        return list;
    }

    /**
     * Unlike the two-element lists, this list has one map per content item, with source items
     * first. A side with no contents contributes nothing.
     */
    void addContent(HashMap<String,  List<Map<String, String>>> nps, List<Content> sourceContent, List<Content> targetContent){
        ArrayList<Map<String, String>> mapList = new ArrayList<>();
        appendContent(mapList, sourceContent);
        appendContent(mapList, targetContent);
        nps.put(TABLE_CONTENT, mapList);
    }

    void addErrors(HashMap<String,  List<Map<String, String>>> nps, Errors sourceErrors, Errors targetErrors){
        ArrayList<Map<String, String>> mapList = new ArrayList<>();
        appendErrors(mapList, sourceErrors);
        appendErrors(mapList, targetErrors);
        nps.put(TABLE_ERRORS, mapList);
    }

    void appendErrors(List<Map<String, String>> mapList, Errors errors){
        for(Base val : errors.getErrorObjects()){
            mapList.add(val.getData());
        }
    }

    void appendContent(List<Map<String, String>> mapList, List<Content> val){
        for(Base cont : val){
            mapList.add(cont.getData());
        }
    }

    /**
     * Appends every page's map to pages and each of its interactions to pageInteractions. The two
     * lists grow independently, so their indexes do not line up.
     */
    void addPages(List<Map<String, String>> pages, List<Map<String, String>> pageInteractions, Pages p){
        for(Map.Entry<String, Page> page : p.getPages().entrySet()){
            pages.add(page.getValue().getData());
            for(PageInteraction pi: page.getValue().getInteractions()){
                pageInteractions.add(pi.getData());
            }
        }
    }

    /**
     * Source pages and interactions are added before target ones.
     */
    void addPages(HashMap<String,  List<Map<String, String>>> nps, Pages source, Pages target){
        ArrayList<Map<String, String>> pages = new ArrayList<>();
        ArrayList<Map<String, String>> pageInteractions = new ArrayList<>();
        addPages(pages, pageInteractions, source);
        addPages(pages, pageInteractions, target);
        nps.put(TABLE_PAGES, pages);
        nps.put(TABLE_PAGE_INTERACTIONS, pageInteractions);
    }
}
