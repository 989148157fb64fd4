package cn.sellelia.baas.sdk.async;

import cn.sellelia.baas.sdk.BaseModel;

import org.jdeferred.Deferred;

/**
 * 异步入口回调
 * <D, F, P>
 */
public interface AsyncCallBack<D, F, P,O extends BaseModel> {
    /**
     * 回调，当一下语句没有抛出异常时，resolve完成，否则异常将被拒绝。
     */
    void call(Deferred<D,F,P> deferred,O self);
}
