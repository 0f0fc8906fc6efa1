package com.TorraLix.StudyCatApp.resources;

public final class R
{
    public static final class drawable
    {

        public static final int notify_icon_small = 0x7f050020;


        public drawable()
        {
        }
    }

    public static final class raw
    {

        public static final int boing = 0x7f0a0000;


        public raw()
        {
        }
    }


    public R()
    {
    }
}
