/*
 * Value key of production org, material and configured code ids for use in hash maps; equality and
 * hash both use all three ids, and null ids compare equal to each other.
 */
package kd.mmc.mds.common.orderpool.entity;

import java.util.Objects;

/**
 * 生产组织、物料、配置代码组合键。
 */
public class OrgMaterialConfiguredcode {

    private final Long orgId;
    private final Long materialId;
    private final Long configuredCodeId;

    /**
     * Argument order is org, material, configured code; callers whose data comes in another order
     * must reorder it.
     */
    public OrgMaterialConfiguredcode(Long orgId, Long materialId, Long configuredCodeId) {
        this.orgId = orgId;
        this.materialId = materialId;
        this.configuredCodeId = configuredCodeId;
    }

    /**
     * Equal when org, material and configured code are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgMaterialConfiguredcode)) {
            return false;
        }
        OrgMaterialConfiguredcode other = (OrgMaterialConfiguredcode) o;
        return Objects.equals(orgId, other.orgId) && Objects.equals(materialId, other.materialId)
                && Objects.equals(configuredCodeId, other.configuredCodeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys always give equal
        // hashes.
        return Objects.hash(orgId, materialId, configuredCodeId);
    }
}
