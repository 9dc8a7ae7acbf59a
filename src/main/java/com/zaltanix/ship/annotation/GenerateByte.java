package com.zaltanix.ship.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口返回值解析字节序 注解
 *
 */
@Inherited
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface GenerateByte {
    /**
     * 获取排序顺序
     *
     * @return 排序顺序
     */
    int order();

    /**
     * 获取该项上的数组大小
     *
     * @return 数组大小
     */
    int size() default 1;

}
