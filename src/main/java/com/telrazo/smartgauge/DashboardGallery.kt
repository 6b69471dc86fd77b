/*
 * Renders the live gauge dashboard in one of ten layouts, which the user picks and which is saved
 * in shared preferences. ConnectLiveOverview turns the raw readings into six Meter values, each
 * with display text and a fill clamped to 0..1. It then sends them by layout index to Dial, Metric
 * and MeterGrid, or hands everything to TenCockpitOverview in landscape. The picker, the landscape
 * step callback and the header chip all read and write the same selected index, and every write is
 * saved under one preference key. Metric and Dial animate their fill toward each new fraction over
 * 250 ms.
 */
package com.telrazo.smartgauge

import android.content.Context
import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrazo.smartgauge.ui.theme.Connect
import kotlin.math.cos
import kotlin.math.sin

private val panel = Connect.panel
val muted = Connect.muted
/**
 * Getters, so cockpitNames and cockpitAccents are read again on every access rather than copied
 * once.
 */
private val dashNames get() = cockpitNames
private val dashColors get() = cockpitAccents

@Composable
fun ConnectLiveOverview(
    connected:Boolean,rpm:Int,speed:Int,engineTemp:Int,tps:Float,afr:Float,voltage:Float,
    onConnect:()->Unit,onTune:()->Unit,speedLive:Boolean=connected,
    title:String="",onTitleClick:()->Unit={},
    subtitle:String="",onSubtitleClick:()->Unit={},
    aux: CockpitAux=CockpitAux()){
 val context=LocalContext.current
 val prefs=remember{context.getSharedPreferences("dashboard",Context.MODE_PRIVATE)}
 // The stored index is clamped to 0..9, so a bad saved value cannot pick a layout outside the ten
 // that the when below and the modulo step handle.
 val selected=remember{mutableIntStateOf(prefs.getInt("layout_v20",0).coerceIn(0,9))}
 val picking=remember{mutableStateOf(false)}
 val accent=Color(dashColors[selected.intValue])
 // Meter order is fixed: 0 RPM, 1 speed, 2 TPS, 3 AFR, 4 temperature, 5 voltage. Every layout
 // below picks meters by these positions. Each raw fraction is value over the gauge maximum, for
 // example 6000 rpm / 12000 = 0.5.
 val all=listOf(
  Meter("รอบเครื่อง",if(connected)rpm.toString()else"—","RPM",rpm/12000f,12000),
  Meter("ความเร็ว",if(speedLive)speed.toString()else"—","km/h",speed/180f,180),
  Meter("คันเร่ง",numberText(connected,tps),"% TPS",tps/100f,100),
  Meter("อากาศ / น้ำมัน",numberText(connected,afr),"AFR",afr/20f,20),
  Meter("อุณหภูมิเครื่อง",if(connected)engineTemp.toString()else"—","°C",engineTemp/150f,150),
  Meter("แบตเตอรี่",numberText(connected,voltage),"V",voltage/16f,16)).mapIndexed{index,meter->
  val isLive=if(index==1)speedLive else connected
  // Speed uses speedLive and every other meter uses connected. A live finite fraction is clamped,
  // so 15000 rpm gives 1.25 and draws as 1.0. A NaN AFR or a disconnected state draws as 0.
  meter.copy(fraction=if(isLive&&meter.fraction.isFinite())meter.fraction.coerceIn(0f,1f)else 0f)
 }
 // Choosing a layout updates the state, saves it and closes the picker in one step. Dismissing
 // only closes the picker.
 if(picking.value)CockpitPicker(selected.intValue,{selected.intValue=it;prefs.edit().putInt("layout_v20",it).apply();picking.value=false},{picking.value=false})
 val landscape=LocalConfiguration.current.orientation==Configuration.ORIENTATION_LANDSCAPE
 // Landscape hands everything to the ten-cockpit view and returns early, so none of the portrait
 // layout is composed. The step callback wraps around: index 0 with a step of -1 gives (0 - 1 +
 // 10) % 10 = 9. The new value is saved right away.
 if(landscape){TenCockpitOverview(connected,rpm,speed,engineTemp,tps,afr,voltage,selected.intValue,{picking.value=true},{selected.intValue=((selected.intValue+it+10)%10);prefs.edit().putInt("layout_v20",selected.intValue).apply()},speedLive,title,onConnect,onTitleClick,subtitle,onSubtitleClick,aux);return}
 // Wider than 600 dp counts as wide, which switches MeterGrid from two columns to three.
 BoxWithConstraints(Modifier.fillMaxSize()){val wide=maxWidth>600.dp
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal=20.dp),verticalArrangement=Arrangement.spacedBy(14.dp)){
   Row(Modifier.fillMaxWidth().padding(top=10.dp),verticalAlignment=Alignment.CenterVertically){
    Column(Modifier.weight(1f)){Text("เรือนไมล์",color=Connect.text,fontSize=30.sp,fontWeight=FontWeight.Bold,letterSpacing=(-0.5).sp);Text(if(connected)"ค่าจากรถของคุณแบบเรียลไทม์" else "พร้อมเมื่อคุณเชื่อมต่อรถ",color=muted,fontSize=12.sp)}
     // The square tune button and the layout chip below both open the same picker.
     Surface(onClick={picking.value=true},modifier=Modifier.size(48.dp),shape=RoundedCornerShape(16.dp),color=panel,border=BorderStroke(1.dp,accent.copy(alpha=.35f))){Box(contentAlignment=Alignment.Center){
      ConnectTuneGlyph(accent)}}
   }
   Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Row(Modifier.background(if(connected)Connect.green.copy(alpha=.1f) else panel,CircleShape).border(1.dp,if(connected)Connect.green.copy(alpha=.3f)else Connect.strokeSoft,CircleShape).padding(start=4.dp,end=12.dp,top=2.dp,bottom=2.dp),verticalAlignment=Alignment.CenterVertically){ConnectStatusDot(connected,size=6.dp);Text(if(connected)"LIVE DATA" else "ยังไม่เชื่อมต่อ",color=if(connected)Connect.green else muted,fontSize=11.sp,fontWeight=FontWeight.SemiBold)};Spacer(Modifier.weight(1f))
 Row(
   Modifier.clip(CircleShape).clickable{picking.value=true}.background(accent.copy(alpha=.1f)).padding(horizontal=12.dp,vertical=6.dp),
   verticalAlignment=Alignment.CenterVertically){
   // The index is stored 0-based but shown 1-based, for example 0 shows as 1/10.
   Text("${selected.intValue+1}/10",color=muted,fontSize=11.sp)
   Spacer(Modifier.width(6.dp))
   Text(dashNames[selected.intValue],color=accent,fontSize=12.sp,fontWeight=FontWeight.SemiBold)
   Icon(Icons.Filled.ExpandMore,null,Modifier.size(16.dp),accent)
 }
   }
   // Each branch places its featured meters first and then passes the rest to MeterGrid. Together
   // they cover all six readings, except layout 6, which delegates entirely to its panel.
   when(selected.intValue){
   // On wide screens RPM and speed sit side by side as equal dials. On narrow screens speed drops
   // to an icon row under a full-width RPM dial.
   0->{if(wide)Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.Top){Dial(all[0],accent,Modifier.weight(1f));Dial(all[1],accent,Modifier.weight(1f))}else{Dial(all[0],accent,Modifier.fillMaxWidth());Metric(all[1],accent,Modifier.fillMaxWidth(),showIcon=true)};MeterGrid(all.drop(2),accent,wide)}
   1->{Metric(all[0],accent,Modifier.fillMaxWidth(),large=true);MeterGrid(all.drop(1),accent,wide)}
   2->MeterGrid(all,accent,wide)
   3->{Dial(all[1],accent,Modifier.fillMaxWidth());MeterGrid(listOf(all[0])+all.drop(2),accent,wide)}
   // AFR gets the dial here, and the grid lists the other five in a reordered sequence.
   4->{Dial(all[3],accent,Modifier.fillMaxWidth());MeterGrid(listOf(all[0],all[2],all[4],all[5],all[1]),accent,wide)}
   5->{Surface(shape=RoundedCornerShape(30.dp),color=Color(0xFF10131A)){ConnectLiveOverviewPanelFive(all, accent)};MeterGrid(all.drop(2),accent,wide)}
   6->Surface(shape=RoundedCornerShape(26.dp),color=panel){ConnectLiveOverviewPanelSix(all, accent)}
   // RPM gets the large dial. Speed and AFR share a row as small near-circle dials, and the
   // remaining three go to the grid.
   7->{Dial(all[0],accent,Modifier.fillMaxWidth());Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.Top){Dial(all[1],accent,Modifier.weight(1f),small=true);Dial(all[3],accent,Modifier.weight(1f),small=true)};MeterGrid(listOf(all[2],all[4],all[5]),accent,wide)}
   8->{Metric(all[1],accent,Modifier.fillMaxWidth(),large=true);MeterGrid(listOf(all[0],all[4],all[5],all[2],all[3]),accent,wide)}
   // noScale drops the numeric scale labels and thins the arc stroke.
   9->{Dial(all[0],accent,Modifier.fillMaxWidth(),noScale=true);MeterGrid(all.drop(1),accent,wide)}
  }
  // The bottom action depends on the connection state: connected opens tuning, otherwise it starts
  // a connection. The icon and label switch with it.
  Box(Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(18.dp)).background(Brush.horizontalGradient(listOf(accent,lerp(accent,Connect.blue,.55f)))).clickable(onClick=if(connected)onTune else onConnect),contentAlignment=Alignment.Center){Row(verticalAlignment=Alignment.CenterVertically){Icon(if(connected)Icons.Filled.Tune else Icons.Filled.Bluetooth,null,Modifier.size(20.dp),Color(0xFF041019));Spacer(Modifier.width(10.dp));Text(if(connected)"เปิดหน้าจูน"else"เชื่อมต่อ SmartGauge Connect",color=Color(0xFF041019),fontSize=15.sp,fontWeight=FontWeight.Bold)}};Spacer(Modifier.height(6.dp))
 }}
}
/**
 * Formats to one decimal, for example 14.7 becomes "14.7". A dash is shown when disconnected or
 * when the value is NaN or infinite.
 */
private fun numberText(connected:Boolean,value:Float)=if(connected&&value.isFinite())"%.1f".format(value)else "—"
/**
 * Splits meters into rows of 3 (wide) or 2 (narrow). A lone last item gets a weighted spacer so it
 * keeps a single column's width. For example, five meters on a narrow screen give rows of 2, 2 and
 * 1+spacer. On a wide screen they give 3 and 2, and that 2-item row splits the width in halves.
 */
@Composable private fun MeterGrid(list:List<Meter>,accent:Color,wide:Boolean){Column(verticalArrangement=Arrangement.spacedBy(12.dp)){list.chunked(if(wide)3 else 2).forEach{row->Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.Top){row.forEach{Metric(it,accent,Modifier.weight(1f))};if(row.size==1)Spacer(Modifier.weight(if(wide)2f else 1f))}}}}
/**
 * The card draws a radial accent glow centred on its top-right corner. The small bar skips the
 * fill rectangle at zero so no empty sliver is drawn. In large mode a 20-segment bar uses segment
 * width (width - 19 gaps)/20, and segment i lights when i/20 < fill. For example, a fill of 0.5
 * lights segments 0..9. Segments 16 to 19 (above 80%) blend toward red; lower ones lerp accent
 * with itself and stay accent.
 */
@Composable private fun Metric(meter:Meter,accent:Color,modifier:Modifier=Modifier,large:Boolean=false,showIcon:Boolean=false){val s=RoundedCornerShape(if(large)28.dp else 22.dp);val fill by animateFloatAsState(meter.fraction,tween(250),label="metric");Box(modifier.clip(s).background(Connect.panelBrush).border(1.dp,Connect.strokeSoft,s)){Canvas(Modifier.matchParentSize()){drawCircle(Brush.radialGradient(listOf(accent.copy(.13f),Color.Transparent),Offset(size.width,0f),size.minDimension*.9f),size.minDimension*.9f,Offset(size.width,0f))};if(showIcon)Row(Modifier.fillMaxWidth().padding(20.dp),verticalAlignment=Alignment.CenterVertically){Box(Modifier.size(44.dp).background(accent.copy(.14f),RoundedCornerShape(14.dp)),contentAlignment=Alignment.Center){Icon(Icons.Filled.Speed,null,tint=accent)};Column(Modifier.weight(1f).padding(start=14.dp)){Text(meter.label,color=muted,fontSize=12.sp);Text(meter.unit,color=accent,fontSize=11.sp,fontWeight=FontWeight.SemiBold)};Text(meter.value,color=Connect.text,fontSize=38.sp,fontWeight=FontWeight.SemiBold,letterSpacing=(-1).sp)} else Column(Modifier.padding(if(large)24.dp else 18.dp)){Row(verticalAlignment=Alignment.CenterVertically){Box(Modifier.size(6.dp).background(accent,CircleShape));Spacer(Modifier.width(7.dp));Text(meter.label,color=muted,fontSize=12.sp,maxLines=1)};Text(meter.value,color=Connect.text,fontSize=if(large)72.sp else 34.sp,fontWeight=FontWeight.SemiBold,letterSpacing=if(large)(-2).sp else (-.5).sp,modifier=Modifier.padding(top=6.dp));Row(verticalAlignment=Alignment.CenterVertically){Text(meter.unit,color=accent,fontSize=11.sp,fontWeight=FontWeight.SemiBold,modifier=Modifier.weight(1f));Canvas(Modifier.width(44.dp).height(4.dp)){drawRoundRect(Color(0xFF263245),cornerRadius=CornerRadius(size.height/2));if(fill>0f)drawRoundRect(Brush.horizontalGradient(listOf(accent.copy(.55f),accent)),size=Size(size.width*fill,size.height),cornerRadius=CornerRadius(size.height/2))}};if(large){Spacer(Modifier.height(22.dp));Canvas(Modifier.fillMaxWidth().height(26.dp)){val gap=4.dp.toPx();val w=(size.width-gap*19)/20;repeat(20){i->drawRoundRect(if(i/20f<fill)lerp(accent,if(i>=16)Connect.red else accent,.8f)else Color(0xFF263245),Offset(i*(w+gap),0f),Size(w,size.height),CornerRadius(3.dp.toPx()))}};Row(Modifier.fillMaxWidth().padding(top=8.dp),verticalAlignment=Alignment.Top){Text("0",color=muted,fontSize=10.sp,modifier=Modifier.weight(1f));Text("${meter.maximum} ${meter.unit}",color=muted,fontSize=10.sp)}}}}}
/**
 * Angles are in degrees clockwise from 3 o'clock. The full dial starts at 140 and sweeps 260,
 * ending at 40; the small dial starts at 100 and sweeps 340. The arc sits in a centred d×d square,
 * and the white knob is placed on the arc centreline at start + sweep*fraction. 31 ticks split the
 * sweep into 30 steps, and every fifth tick is a longer major. Five scale labels use integer
 * maximum*i/4, so a maximum of 150 gives 0, 37, 75, 112, 150. They are drawn with a native Paint,
 * nudged 4 dp down toward optical centring.
 */
@Composable private fun Dial(meter:Meter,accent:Color,modifier: Modifier,small:Boolean=false,noScale:Boolean=false){val fraction by animateFloatAsState(meter.fraction,tween(250),label="meter");val shape=RoundedCornerShape(30.dp);Box(modifier.height(if(small)190.dp else 285.dp).clip(shape).background(Connect.panelBrush).border(1.dp,Connect.strokeSoft,shape)){Box(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){Canvas(Modifier.fillMaxSize().padding(if(small)22.dp else 30.dp)){val d=minOf(size.width,size.height);val rect=Offset((size.width-d)/2,(size.height-d)/2);val center=Offset(size.width/2,size.height/2);val start=if(small)100f else 140f;val sweep=if(small)340f else 260f;val stroke=if(noScale)8.dp.toPx()else 12.dp.toPx();drawCircle(Brush.radialGradient(listOf(accent.copy(alpha=.1f+fraction*.1f),Color.Transparent),center=center,radius=d*.62f),d*.62f,center);drawArc(Color(0xFF243044),start,sweep,false,rect,Size(d,d),style=Stroke(stroke,cap=StrokeCap.Round));if(fraction>0){drawArc(accent.copy(alpha=.22f),start,sweep*fraction,false,rect,Size(d,d),style=Stroke(stroke*2.2f,cap=StrokeCap.Round));drawArc(accent,start,sweep*fraction,false,rect,Size(d,d),style=Stroke(stroke,cap=StrokeCap.Round));val a=Math.toRadians((start+sweep*fraction).toDouble());val r=d/2;drawCircle(Color.White,stroke*.42f,center+Offset((cos(a)*r).toFloat(),(sin(a)*r).toFloat()))};repeat(31){i->val a=Math.toRadians((start+sweep*i/30).toDouble());val outer=d/2-14.dp.toPx();val inner=outer-(if(i%5==0)8 else 3).dp.toPx();drawLine(Color(if(i%5==0)0xFF8994A7 else 0xFF414B5C),center+Offset((cos(a)*outer).toFloat(),(sin(a)*outer).toFloat()),center+Offset((cos(a)*inner).toFloat(),(sin(a)*inner).toFloat()),2f)};if(!noScale){val p=android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply{color=android.graphics.Color.rgb(137,148,167);textSize=10.dp.toPx();textAlign=android.graphics.Paint.Align.CENTER};repeat(5){i->val a=Math.toRadians((start+sweep*i/4).toDouble());val r=d/2-40.dp.toPx();drawContext.canvas.nativeCanvas.drawText((meter.maximum*i/4).toString(),center.x+cos(a).toFloat()*r,center.y+sin(a).toFloat()*r+4.dp.toPx(),p)}}};Column(horizontalAlignment=Alignment.CenterHorizontally){Text(meter.label,color=muted,fontSize=if(small)10.sp else 12.sp);Text(meter.value,color=Connect.text,fontSize=if(small)34.sp else 56.sp,fontWeight=FontWeight.SemiBold,letterSpacing=(-1).sp);Text(meter.unit,color=accent,fontSize=12.sp,fontWeight=FontWeight.SemiBold,letterSpacing=2.sp)}}}}
/** One reading of the overview: label, display text, unit, gauge fill 0..1 and the gauge maximum. */
data class Meter(val label:String,val value:String,val unit:String,val fraction:Float,val maximum:Int)
/** The tune button's glyph, in the layout's accent. */
@Composable private fun ConnectTuneGlyph(accent:Color){Icon(Icons.Filled.Tune,"เลือกหน้าปัด",Modifier.size(22.dp),accent)}
/** Layout 5: RPM and speed side by side, each with its value and a thin fill bar. */
@Composable private fun ConnectLiveOverviewPanelFive(all:List<Meter>,accent:Color){Row(Modifier.fillMaxWidth().padding(22.dp),horizontalArrangement=Arrangement.spacedBy(18.dp)){all.take(2).forEach{m->Column(Modifier.weight(1f)){Text(m.label,color=muted,fontSize=12.sp);Text(m.value,color=Connect.text,fontSize=52.sp,fontWeight=FontWeight.SemiBold,letterSpacing=(-1).sp);Text(m.unit,color=accent,fontSize=11.sp,fontWeight=FontWeight.SemiBold);FillBar(m.fraction,accent)}}}}
/** Layout 6: all six readings as rows of one panel, label at the left and value with unit at the right. */
@Composable private fun ConnectLiveOverviewPanelSix(all:List<Meter>,accent:Color){Column(Modifier.fillMaxWidth().padding(22.dp),verticalArrangement=Arrangement.spacedBy(14.dp)){all.forEach{m->Column{Row(verticalAlignment=Alignment.Bottom){Text(m.label,color=muted,fontSize=13.sp,modifier=Modifier.weight(1f));Text(m.value,color=Connect.text,fontSize=30.sp,fontWeight=FontWeight.SemiBold);Text(" ${m.unit}",color=accent,fontSize=11.sp)};FillBar(m.fraction,accent)}}}}
@Composable private fun FillBar(fraction:Float,accent:Color){val fill by animateFloatAsState(fraction,tween(250),label="bar");Canvas(Modifier.fillMaxWidth().padding(top=6.dp).height(3.dp)){drawRoundRect(Color(0xFF263245),cornerRadius=CornerRadius(size.height/2));if(fill>0f)drawRoundRect(accent,size=Size(size.width*fill,size.height),cornerRadius=CornerRadius(size.height/2))}}
