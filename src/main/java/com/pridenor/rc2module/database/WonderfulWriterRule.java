/*
 * Describes how one JSON array maps onto tables: a primary table mapping, a merge policy, and
 * child rules keyed by JSON field name, built up with chained calls and then run with apply. apply
 * first clears every ReplaceExisting table in the tree and only then hands the array to
 * WonderfulWriter, so the deletes come before any write.
 */
package com.pridenor.rc2module.database;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Rules for mapping our json to our database.
 * After getting instance, add your nested rules, and #apply();
 */
public class WonderfulWriterRule {
    public enum WonderfulWriterRuleMergePolicy {
        UnionExisting,
        ReplaceExisting,
        InsertOnly,
    }
    private JsonToDatabaseModelMapping primaryMapping;
    private WonderfulWriterRuleMergePolicy mergePolicy;
    private String mergeClause;
    private final HashMap<String, WonderfulWriterRule> nestedRules;
    public WonderfulWriterRule(JsonToDatabaseModelMapping primaryMapping) {
        this.primaryMapping = primaryMapping;
        this.nestedRules = new HashMap<>();
        // A new rule only inserts until replaceExisting or unionExisting is called, and the last
        // of those calls decides the policy.
        mergePolicy = WonderfulWriterRuleMergePolicy.InsertOnly;
    }
    public WonderfulWriterRule replaceExisting() {
        mergePolicy = WonderfulWriterRuleMergePolicy.ReplaceExisting;
        return this;
    }
    /**
     * The clause is the raw SQL condition for the delete that runs before writing; without it, the
     * whole table is emptied.
     */
    public WonderfulWriterRule replaceExisting(String mergeClause) {
        replaceExisting();
        this.mergeClause = mergeClause;
        return this;
    }
    public WonderfulWriterRule unionExisting() {
        mergePolicy = WonderfulWriterRuleMergePolicy.UnionExisting;
        return this;
    }
    /**
     * Returns the child rule, not this one, so further chained calls configure the child; reusing
     * a JSON key replaces the earlier child.
     */
    public WonderfulWriterRule writeNested(String forJsonKey, JsonToDatabaseModelMapping primaryMapping) {
        WonderfulWriterRule nestedRule = new WonderfulWriterRule(primaryMapping);
        nestedRules.put(forJsonKey, nestedRule);
        return nestedRule;
    }
    public int apply(JSONArray json) {
        //lets start by clearing the tables being replaced.
        deleteShiz(this);
        return WonderfulWriter.writeJsonToDatabase(json, this);
    }
    /**
     * Walks the rule tree depth first. Only ReplaceExisting rules whose table exists delete
     * anything, while children are visited whatever the parent's policy is.
     */
    public void deleteShiz(WonderfulWriterRule rule) {
        //remove these records, if necessary.
        if(rule.getMergePolicy() == WonderfulWriterRule.WonderfulWriterRuleMergePolicy.ReplaceExisting) {
            if(WonderfulWriter.tableExists(rule.getPrimaryMapping().getTableName())) {
                WonderfulWriter.deleteFromDatabase(rule.getMergeClause(), rule.getPrimaryMapping());
            }
        }
        //remove nested records.
        for(WonderfulWriterRule nestedRule : rule.getNestedRules().values()) {
            deleteShiz(nestedRule);
        }
    }
    public JsonToDatabaseModelMapping getPrimaryMapping() {
        return primaryMapping;
    }
    public WonderfulWriterRuleMergePolicy getMergePolicy() {
        return mergePolicy;
    }
    public String getMergeClause() {
        return mergeClause;
    }
    public HashMap<String, WonderfulWriterRule> getNestedRules() {
        return nestedRules;
    }
}
