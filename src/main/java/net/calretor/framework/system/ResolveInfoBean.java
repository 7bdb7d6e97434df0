package net.calretor.framework.system;

/**
 * アプリ情報（Manager の結果キャッシュの型）
 */
public class ResolveInfoBean {
}
