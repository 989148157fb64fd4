/*
 * Binds BaseModel to the "Base" and "Reporter" names and adds no behaviour.
 */
package cn.sellelia.baas.sdk.analysis;

import cn.sellelia.baas.sdk.BaseModel;

/**
 * 数据分析
 *
 */
public class Analytics extends BaseModel {
	
    public Analytics(){
        super("Base","Reporter");
    }
}
