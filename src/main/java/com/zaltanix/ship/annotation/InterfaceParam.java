package com.zaltanix.ship.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口参数 注解
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface InterfaceParam {

    /**
     * 获取排序顺序
     *
     * @return 排序顺序
     */
    int order() default -1;

    /**
     * 获取该项的说明
     *
     * @return 该项的说明
     */
    String value() default "";

}
