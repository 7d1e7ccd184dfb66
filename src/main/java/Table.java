/**
 * A constant array of 25 small integers.
 */
interface Table
{int[]values={6,2,4,0,5,2,6,3,0,10,1,2,0,0,3,2,2,6,2,2,6,6,0,0,2};}
